/*
 * Loads recognition data from a stream, choosing the reader by its first byte, and builds a glyph
 * lookup and a font store from the result. The stream is closed in every case, even when reading
 * fails, and both getters return null before the first load.
 */
package com.zentario.desktop.ocr;

import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class OcrDataLoader
{
    private GlyphLookup glyphLookup;
    private FontStore fontStore;

    public void load(final InputStream stream) throws IOException, RecordCodecException {
        this.parse(stream);
    }

    private void parse(final InputStream stream) throws IOException, RecordCodecException {
        try {
            final BufferedInputStream in = new BufferedInputStream(stream);
            // mark, read and reset peek at the first byte without consuming it, so the chosen
            // reader still sees it; an empty stream reads -1 and goes to OcrFileReader.
            in.mark(2);
            final int first = in.read();
            in.reset();
            OcrReader reader = null;
            // a leading zero byte selects the V0 reader
            if (first == 0) {
                reader = new OcrDataReaderV0(in);
            }
            else {
                reader = new OcrFileReader(in);
            }
            final List<FontGlyph> glyphs = reader.getGlyphs();
            this.glyphLookup = (GlyphLookup)new GlyphLookupImpl((List)glyphs);
            // V0 data has no font records (getFontInfos gives null), so it gets an empty store.
            final List<FontInfo> fonts = reader.getFontInfos();
            this.fontStore = (FontStore)((fonts != null) ? new FontStoreImpl(fonts) : new FontStoreImpl());
        }
        finally {
            IoUtils.closeQuietly((Closeable)stream);
        }
    }

    public GlyphLookup getGlyphLookup() {
        return this.glyphLookup;
    }

    public FontStore getFontStore() {
        return this.fontStore;
    }
}

/*
 * Reads the older glyph format eagerly in its constructor: after a 128-byte header, records follow
 * until no bytes remain, each a hash string, a key string, width, height and a one-byte font type.
 * Each record becomes a FontGlyph with char index -1, font size 0, no scan codes or unicode, and
 * its position as order. The format carries no fonts, so getFontInfos returns null.
 */
package com.zentario.desktop.ocr;

import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class OcrDataReaderV0 implements OcrReader
{
    private InputStream stream;
    private List<FontGlyph> glyphs;

    public OcrDataReaderV0(final InputStream stream) throws IOException {
        this.stream = stream;
        this.glyphs = new ArrayList<FontGlyph>();
        this.readGlyphs(stream);
    }

    private void readGlyphs(final InputStream stream) throws IOException {
        DataReader reader = null;
        try {
            reader = new DataReader(new BufferedInputStream(stream));
            // skip the fixed 128-byte header
            reader.skip(128L);
            int order = 0;
            while (reader.available() > 0) {
                final String hash = reader.readUTF();
                final String key = reader.readUTF();
                final short width = reader.readShort();
                final short height = reader.readShort();
                final byte fontType = reader.readByte();
                // Only the key's first character is kept; an empty key throws
                // StringIndexOutOfBoundsException.
                final FontGlyph glyph = new FontGlyph(-1, hash, key.charAt(0), width, height, fontType, 0, null, null);
                glyph.setOrder(order++);
                this.glyphs.add(glyph);
            }
        }
        finally {
            IoUtils.closeQuietly((Closeable)reader);
        }
    }

    @Override
    public String getType() {
        return "OCRFileReader";
    }

    @Override
    public String getName() {
        return "OCRDataReaderImplV0";
    }

    @Override
    public String[] getSupportedVersions() {
        return new String[0];
    }

    @Override
    public int getCount() {
        return this.glyphs.size();
    }

    @Override
    public List<FontGlyph> getGlyphs() {
        return this.glyphs;
    }

    @Override
    public List<FontInfo> getFontInfos() {
        return null;
    }

    @Override
    public void close() {
        if (this.stream != null) {
            IoUtils.closeQuietly((Closeable)this.stream);
            this.stream = null;
        }
    }
}

/*
 * Contract for writers that emit glyph and font-entry records to a stream, singly or in batches,
 * with flushing and closing; FILE_TYPE names the writer type.
 */
package com.zentario.desktop.ocr;

import com.zentario.desktop.api.record.codec.RecordCodecProvider;

import java.io.IOException;
import java.util.List;

public interface OcrFileWriter extends RecordCodecProvider
{
    public static final String FILE_TYPE = "OCRFileWriter";

    void writeGlyphs(List<FontGlyph> glyphs) throws IOException;

    void writeGlyph(FontGlyph g) throws IOException;

    void flush() throws IOException;

    void close();

    void writeEntries(List<FontInfo> info) throws IOException;

    void writeEntry(FontInfo e) throws IOException;
}

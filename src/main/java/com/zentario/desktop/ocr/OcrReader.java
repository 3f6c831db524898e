/*
 * A source of glyphs and font records for recognition data, with READER_TYPE giving the reader
 * kind.
 */
package com.zentario.desktop.ocr;

import com.zentario.desktop.api.record.codec.RecordCodecProvider;

import java.util.List;

public interface OcrReader extends RecordCodecProvider
{
    public static final String READER_TYPE = "OCRFileReader";

    int getCount();

    List<FontGlyph> getGlyphs();

    List<FontInfo> getFontInfos();

    void close();
}

/*
 * Writes glyphs as a flat run of fields with no tag, length prefix or count: 128 zero bytes first,
 * then for each glyph its hash, its character as a one-character UTF string, width and height as
 * shorts, and the font type. Nothing in the stream marks where one glyph ends, so anything reading
 * it has to decode the fields in exactly this order.
 */
package com.zentario.desktop.ocr;

import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.util.IoUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class OcrGlyphWriter implements OcrFileWriter
{
    private DataWriter output;

    public OcrGlyphWriter(OutputStream output) throws IOException {
        this.output = new DataWriter(output);
        // 128 zero bytes written straight to the underlying stream
        byte[] b = new byte[128];
        output.write(b);
    }
    
    @Override
    public void writeGlyphs(final List<FontGlyph> glyphs) throws IOException {
        for (int i = 0; i < glyphs.size(); i++) {
            writeGlyph(glyphs.get(i));
        }
    }

    @Override
    public void writeGlyph(FontGlyph g) throws IOException {
        output.writeUTF(g.getHash());
        // Unlike OcrRecordWriter, which writes the character as a 16-bit short, this writes it as
        // a string.
        output.writeUTF(g.getCharacter() + "");
        output.writeShort(g.getWidth());
        output.writeShort(g.getHeight());
        output.write(g.getFontType());
    }

    @Override
    public void flush() throws IOException {
        output.flush();
    }

    @Override
    public String getType() {
        return FILE_TYPE;
    }

    @Override
    public String getName() {
        return "OCRFileWriterImplV1";
    }

    @Override
    public String[] getSupportedVersions() {
        return new String[] {"OCR_1.0"};
    }

    @Override
    public void close()
    {
        IoUtils.closeQuietly(output);
    }

    @Override
    public void writeEntries(List<FontInfo> info)
    {
        
    }

    @Override
    public void writeEntry(FontInfo e)
    {
        
    }

}

/*
 * Writes the record stream OcrFileReader parses: magic bytes and a JSON header as soon as it is
 * constructed, then one record per call. Each record is first built in a ByteArrayOutputStream as
 * a tag byte plus payload, so its exact byte count can be written as an int ahead of the record;
 * the reader frames records by that count. Glyph index records name glyphs by getOrder, which the
 * reader resolves against the glyph records it has already read, so those glyphs have to come
 * earlier in the stream.
 */
package com.zentario.desktop.ocr;

import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class OcrRecordWriter implements OcrFileWriter
{
    public static final String MAGIC_TEXT = "OCRDATA";
    public static final int VERSION_TAG = 0xa2b0c1d6;
    /**
     * Not final; filled from MAGIC_TEXT as UTF-8 in the static block, and OcrFileReader compares
     * the file prefix against it.
     */
    public static byte[] magicBytes;
    /**
     * OcrFileReader skips records whose tag is none of these three.
     */
    public static final int TAG_GLYPH = 1;
    public static final int TAG_ENTRY = 2;
    public static final int TAG_INDEX = 3;
    private DataWriter output;
    
    static {
        try {
            magicBytes = MAGIC_TEXT.getBytes("UTF-8");
        } catch(UnsupportedEncodingException ex) {
            
        }
    }
    
    public OcrRecordWriter(OutputStream output) throws IOException {
        this.output = new DataWriter(output);
        TextValue key = new TextValue();
        key.value = "OCR_1.0.0";
        // Writing the header here ensures it precedes every record.
        writeHeader(key);
    }

    private void writeHeader(TextValue key) throws IOException {
        output.write(magicBytes);
        output.writeUTF(JsonUtils.toJsonValue(key));
    }
    
    @Override
    public void writeGlyphs(final List<FontGlyph> glyphs) throws IOException {
        for (int i = 0; i < glyphs.size(); i++) {
            writeGlyph(glyphs.get(i));
        }
    }

    @Override
    public void writeGlyph(FontGlyph g) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataWriter tempWriter = new DataWriter(buffer);
        tempWriter.writeByte(TAG_GLYPH);
        tempWriter.writeUTF(g.getHash());
        // The character goes out as a 16-bit short, which readGlyph casts back to char.
        tempWriter.writeShort(g.getCharacter());
        tempWriter.writeShort(g.getWidth());
        tempWriter.writeShort(g.getHeight());
        tempWriter.write(g.getFontType());
        tempWriter.write(g.getFontSize());
        List<Integer> scanCodes = g.getScanCodes();
        // A null scan-code list is written as count 0, and a null unicode below as 0, so every
        // glyph record carries every field.
        int sl = (scanCodes == null ? 0 : scanCodes.size());
        tempWriter.writeInt(sl);
        for (int i = 0; i < sl; i++) {
            tempWriter.writeInt(scanCodes.get(i));
        }
        if (g.getUnicode() == null) {
            tempWriter.writeInt(0);
        }
        else {
            tempWriter.writeInt(g.getUnicode());
        }
        output.writeInt(buffer.size());
        buffer.writeTo(output);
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
        return new String[] {"OCR_1.0.0"};
    }

    @Override
    public void close()
    {
        IoUtils.closeQuietly(output);
    }

    @Override
    public void writeEntries(List<FontInfo> info) throws IOException
    {
        for (int i = 0; i < info.size(); i++) {
            writeEntry(info.get(i));
        }
    }

    @Override
    public void writeEntry(FontInfo e) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataWriter tempWriter = new DataWriter(buffer);
        tempWriter.writeByte(TAG_ENTRY);
        tempWriter.writeInt(e.getId());
        tempWriter.writeUTF(e.getName());
        tempWriter.writeInt(e.getFlags());
        tempWriter.writeInt(e.getAttrs());
        tempWriter.writeInt(e.getWeight());
        tempWriter.writeUTF(e.getNote());
        // Note and text type are always written, so readEntry finds bytes left after the leading
        // ints and takes its longer form.
        tempWriter.writeByte(e.getTextType().getType());
        output.writeInt(buffer.size());
        buffer.writeTo(output);
    }

    /**
     * Writes one TAG_INDEX record of the glyphs' orders. Example: two selected glyphs give a
     * 1-byte tag, a 4-byte count and two 4-byte orders, so a size prefix of 13.
     */
    public void writeGlyphIndexes(List<FontGlyph> selectedGlyphs) throws IOException
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataWriter tempWriter = new DataWriter(buffer);
        tempWriter.writeByte(TAG_INDEX);
        tempWriter.writeInt(selectedGlyphs.size());
        for (int i = 0; i < selectedGlyphs.size(); i++) {
            FontGlyph fg = selectedGlyphs.get(i);
            // The order must equal the glyph's position among glyph records in this stream, since
            // the reader looks it up by that position.
            int order = fg.getOrder();
            tempWriter.writeInt(order);
        }
        output.writeInt(buffer.size());
        buffer.writeTo(output);
    }
}

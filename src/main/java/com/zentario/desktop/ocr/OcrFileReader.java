/*
 * Parses a whole OCR record stream eagerly in the constructor. It checks the magic bytes, reads a
 * JSON header, then loops over length-prefixed records until the stream ends. Each record is
 * copied into a pooled buffer and decoded from its own DataReader, so decoding one payload cannot
 * consume bytes of the next record, and unknown tags are skipped. Glyph records append to glyphs
 * and get their position as order, and index records then pick glyphs by that order into
 * selectedGlyphs. After construction the getters only return the lists built here.
 */
package com.zentario.desktop.ocr;

import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.api.record.codec.RecordCodecException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcrFileReader implements OcrReader
{
    private static final Logger log = LoggerFactory.getLogger(OcrFileReader.class);
    private DataReader input;
    /**
     * Kept alongside input because hasMoreData peeks on it with mark and reset; input reads
     * through this same buffer, so a peeked byte is still there for the next readInt.
     */
    private BufferedInputStream bufferedInput;
    private List<FontGlyph> glyphs;
    /**
     * Holds the same FontGlyph objects as glyphs, not copies, in the order and with the repeats
     * given by index records.
     */
    private List<FontGlyph> selectedGlyphs;
    private List<FontInfo> entries;
    private TextValue header;
    
    public OcrFileReader(InputStream input) throws IOException, RecordCodecException {
        this.bufferedInput = new BufferedInputStream(input);
        this.input = new DataReader(bufferedInput);
        glyphs = new ArrayList<FontGlyph>();
        selectedGlyphs = new ArrayList<FontGlyph>();
        entries = new ArrayList<FontInfo>();
        // Header before records: readRecords assumes the stream is positioned just after the
        // header string.
        readHeader();
        readRecords();
    }

    private void readHeader() throws IOException, RecordCodecException {
        // read magic bytes
        byte[] buf = new byte[OcrRecordWriter.magicBytes.length];
        input.readFully(buf);
        if (!Arrays.equals(buf, OcrRecordWriter.magicBytes)) {
            throw new RecordCodecException("invalid ocr file");
        }
        // The string that follows the magic is parsed as JSON into a TextValue; the first record
        // begins right after it.
        header = JsonUtils.fromJsonOrNull(input.readUTF(), TextValue.class);
    }

    private void readRecords() throws IOException {
        int order = 0;
        // each record: size, then a tag byte followed by its payload
        while (hasMoreData()) {
            // hasMoreData only checks that one byte remains, so a stream cut inside a record
            // reaches this read or the readFully below with too few bytes.
            int recordSize = input.readInt();
            // The size covers the tag byte plus the payload. It must be at least 1 for the tag.
            if (recordSize < 1) {
                throw new IOException("invalid record size: " + recordSize);
            }
            // The read and the wrapping stream below take explicit bounds of recordSize instead of
            // buf.length, so only this record's bytes are decoded whatever length the pooled
            // buffer has; the buffer goes back to the allocator once decoding is done.
            byte[] buf = ByteArrayAllocator.get(recordSize);
            input.readFully(buf, 0, recordSize);
            DataReader tempReader = new DataReader(new ByteArrayInputStream(buf, 0, recordSize));
            byte tag = tempReader.readByte();
            if (tag == OcrRecordWriter.TAG_GLYPH) {
                FontGlyph g = readGlyph(tempReader);
                // order counts only TAG_GLYPH records, starting at 0, and index records refer to
                // glyphs by this number. Example: glyph, entry, glyph gives the two glyphs orders
                // 0 and 1.
                g.setOrder(order++);
                glyphs.add(g);
            }
            else if (tag == OcrRecordWriter.TAG_ENTRY) {
                FontInfo e = readEntry(tempReader);
                entries.add(e);                
            }
            else if (tag == OcrRecordWriter.TAG_INDEX) {
                readGlyphIndexes(tempReader);
            }
            // Reached for every tag, including unknown ones whose bytes are simply dropped.
            ByteArrayAllocator.release(buf);
        }        
    }

    private boolean hasMoreData() throws IOException {
        // mark(1), read, then reset peeks one byte without consuming it; -1 means end of stream.
        bufferedInput.mark(1);
        int b = bufferedInput.read();
        bufferedInput.reset();
        return b != -1;
    }
    
    /**
     * Decodes the fields in the order OcrRecordWriter.writeGlyph writes them: hash, character as a
     * short, width, height, font type, font size, scan-code count, scan codes, unicode.
     */
    private FontGlyph readGlyph(DataReader tempReader) throws IOException {
        String hash = tempReader.readUTF();
        char ch = (char)tempReader.readShort();
        short width = tempReader.readShort();
        short height = tempReader.readShort();
        byte fontType = tempReader.readByte();
        byte fontSize = tempReader.readByte();
        int sl = tempReader.readInt();
        // Each scan code is a 4-byte int, so a count above the remaining bytes divided by 4 cannot
        // fit in the record and is rejected before the loop. Example: 10 bytes left allows at most
        // 2 codes.
        if (sl < 0 || sl > tempReader.available() / 4) {
            throw new IOException("invalid scan code count: " + sl);
        }
        List<Integer> scanCodes = new ArrayList<Integer>();
        for (int i = 0; i < sl; i++) {
            scanCodes.add(tempReader.readInt());
        }
        Integer unicode = null;
        // The trailing unicode int is optional: a record that ends right after the scan codes
        // leaves unicode null, and any bytes left are read as the int.
        if (tempReader.available() > 0) {
            unicode = tempReader.readInt();
        }
        FontGlyph g = new FontGlyph(-1, hash, ch, width, height, fontType, fontSize, scanCodes, unicode);
        // log empty hash
        if (StringUtils2.isEmpty(g.getHash())) {
            log.info("glyph hash is null: char={}, fontType={}, fontSize={}, width={}, height={}",
                    ch, fontType, fontSize, width, height);
        }
        return g;
    }

    /**
     * Chooses its layout by what is left after the five leading fields: with more bytes it also
     * reads a note string and a text-type byte mapped through TextType.getByType, otherwise it
     * uses the shorter FontInfo constructor.
     */
    private FontInfo readEntry(DataReader tempReader) throws IOException
    {
        FontInfo e = null;
        int id = tempReader.readInt();
        String name = tempReader.readUTF();
        int attrs = tempReader.readInt();
        int weight = tempReader.readInt();
        int dark = tempReader.readInt();
        if (tempReader.available() > 0) {
            String note = tempReader.readUTF();
            byte type = tempReader.readByte();         
            e = new FontInfo(id, name, attrs, weight, dark, note, TextType.getByType(type));
        }
        else {
            e = new FontInfo(id, name, attrs, weight, dark);
        }
        return e;
    }

    private void readGlyphIndexes(DataReader tempReader) throws IOException {
        int len = tempReader.readInt();
        // Same 4-byte bound as the scan codes: len must fit in the rest of the record.
        if (len < 0 || len > tempReader.available() / 4) {
            throw new IOException("invalid glyph index count: " + len);
        }
        for (int i = 0; i < len; i++) {
            int order = tempReader.readInt();
            // Indexes resolve only against glyph records read so far, so an index record must
            // follow the glyphs it names; with 3 glyphs read, 0 to 2 are valid and 3 throws.
            if (order < 0 || order >= glyphs.size()) {
                throw new IOException("invalid glyph index: " + order);
            }
            FontGlyph fg = glyphs.get(order);
            // These changes hit the shared object, so the same glyph seen through getGlyphs also
            // loses its scan codes and unicode.
            fg.setScanCodes(null);
            fg.setUnicode(null);
            selectedGlyphs.add(fg);
        }
    }
    
    public List<FontGlyph> getSelectedGlyphs()
    {
        // Returns the live list built during parsing, not a copy; the same holds for getGlyphs and
        // getFontInfos.
        return selectedGlyphs;
    }
    
    @Override
    public String getType() {
        return "OCRFileReader";
    }

    @Override
    public String getName() {
        return "OCRDataReaderImplV1";
    }

    @Override
    public String[] getSupportedVersions() {
        return new String[] {"OCR_1.0.0"};
    }

    @Override
    public int getCount()
    {
        // Counts every glyph record read, not only the selected ones.
        return glyphs.size();
    }

    @Override
    public List<FontGlyph> getGlyphs()
    {
        return glyphs;
    }
    
    @Override
    public List<FontInfo> getFontInfos()
    {
        return entries;
    }

    @Override
    public void close()
    {
        // Nulling input turns a second close into a no-op.
        if (input != null) {
            IoUtils.closeQuietly((Closeable) input);
            input = null;
        }
    }
}

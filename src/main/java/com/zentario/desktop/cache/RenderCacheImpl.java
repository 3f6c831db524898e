/*
 * Keeps five bitmap rows, a 12 x 256 table of glyph rasters, 32 cursor slots and the current
 * cursor state, all updated by applyCommand. applyCommand opens each command's payload after its
 * two-byte code and dispatches on the command type to a parser. While collecting is on, commands
 * that only reference cached entries return records for those entries. The static readBitmap,
 * readRaster and readCursor re-parse a single command to rebuild one entry without touching any
 * cache. Bitmaps are reference counted through retain and release. The bitmap and raster accessors
 * lock the instance, but the collecting flag and cursor accessors do not.
 */
package com.zentario.desktop.cache;

import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.record.renderer.CommandRenderer;
import com.zentario.desktop.command.BitmapCacheCommand;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderCacheImpl implements RenderCache {
    private static final Logger LOG = LoggerFactory.getLogger(RenderCacheImpl.class);
    /*
      Cache state
       */
    public static final int RASTER_GROUPS = 12;
    /**
     * Together with RASTER_GROUPS this sizes the raster table; readRaster is static and has no
     * table, so it bounds indexes by these two constants.
     */
    public static final int RASTER_SLOTS = 256;
    /**
     * When true, compressed-bitmap references, glyph-drawing commands and cached-cursor
     * definitions return records instead of null.
     */
    private boolean collecting;
    private BitmapData[][] bitmaps;
    private CachedFont[][] rasters;
    /**
     * Shared by every instance and by the static readers, so each use holds its monitor; it stays
     * null if ImageIO reports no PNG reader.
     */
    private static ImageReader pngReader;
    private CursorRecord[] cursors;
    private CommandRenderer.CursorInfo cursorInfo;

    static {
        Iterator imageReadersByMIMEType = ImageIO.getImageReadersByMIMEType("image/png");
        if (imageReadersByMIMEType.hasNext()) {
            pngReader = (ImageReader) imageReadersByMIMEType.next();
        }
    }

    public RenderCacheImpl() {
        initBitmaps();
        rasters = new CachedFont[RASTER_GROUPS][RASTER_SLOTS];
        // Thirty-two slots; handleCachedCursorCommand rejects any id outside 0 to 31 with an
        // IOException.
        cursors = new CursorRecord[32];
        cursorInfo = new CommandRenderer.CursorInfo();
    }

    /*
      Command processor
       */
    @Override
    public synchronized List<Record> applyCommand(Command command) {
        // A null command gives null, the same result as an unhandled type or a payload whose
        // parsing threw IOException.
        if (command == null) {
            return null;
        }
        // Only IOException is caught here, printed and turned into a null result; other exceptions
        // from the handlers reach the caller.
        try {
            switch (command.getType()) {

                case BITMAP_CACHE_COMMAND:
                    return handleBitmapCommand(command);
                case RASTER_CMD:
                    return handleRasterCommand(command);
                case CURSOR_CMD:
                    return handleCursorCommand(command);
                case CACHECURSOR_CMD:
                    return handleCachedCursorCommand(command);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads a version byte, size int, compressed flag, cache id byte and cache index short. An
     * uncompressed payload stores a bitmap and returns null. A compressed one only yields a record
     * while collecting.
     */
    private List<Record> handleBitmapCommand(Command command) throws IOException {

        DataReader in = openStream(command);

        in.readByte();
        int size = in.readInt();
        if (size <= 0) {
            return null;
        }
        int isCompressed = in.read();
        int cacheId = in.read();
        int cacheIdx = in.readShort();
        // The cache index has no upper bound check because storeBitmap grows the row to fit it.
        if (cacheId < 0 || cacheId >= bitmaps.length || cacheIdx < 0) {
            throw new IOException("Bitmap cache index out of range: " + cacheId + "/" + cacheIdx);
        }

        if (isCompressed == 0) {
            BitmapData bufferedImage = null;
            // A BitmapCacheCommand may already carry its decoded bitmap, in which case the payload
            // bytes after the header are not decoded again.
            if (command instanceof BitmapCacheCommand) {
                bufferedImage = ((BitmapCacheCommand) command).getBitmap();
            }
            if (bufferedImage == null) {
                bufferedImage = decodeBitmap(in);
                // Only a freshly decoded bitmap gets its command index set here; one taken from
                // the command keeps what it already had.
                bufferedImage.setCommandIndex(command.getIndex());
            }
            storeBitmap(cacheId, cacheIdx, bufferedImage);
        } else {
            // Skips one byte and seven shorts, 15 bytes whose values this cache does not need.
            if (collecting) {
                in.read();
                in.readShort();
                in.readShort();
                in.readShort();
                in.readShort();
                in.readShort();
                in.readShort();
                in.readShort();
                BitmapData bufferedImage = getBitmap(cacheId, cacheIdx);
                List<Record> records = new ArrayList<Record>(1);
                if (bufferedImage != null) {
                    // The record reuses the stored bitmap's own key and command index, so it names
                    // the command that defined the bitmap rather than the current one.
                    records.add(new BitmapRecord(bufferedImage.getKey(), bufferedImage.getCommandIndex(), cacheId, cacheIdx, bufferedImage));
                } else {
                    LOG.warn("bitmapCache[" + cacheId + "][" + cacheIdx + "] not exists！");
                }
                // An empty list means the referenced slot was empty or past the row's end, while
                // null is returned for a compressed command when not collecting.
                return records;

            }
        }
        return null;
    }

    /**
     * Parses the same header as handleBitmapCommand but discards the cache id and index. It
     * returns a new BitmapData for an uncompressed payload and null otherwise, without retaining
     * it or storing it anywhere.
     */
    public static BitmapData readBitmap(Command command) throws IOException {

        DataReader in = openStream(command);

        in.readByte();
        int size = in.readInt();
        if (size <= 0) {
            return null;
        }
        int isCompressed = in.read();
        in.read();
        in.readShort();
        if (isCompressed == 0) {
            BitmapData bufferedImage = decodeBitmap(in);
            bufferedImage.setCommandIndex(command.getIndex());
            return bufferedImage;
        }
        return null;
    }

    @NotNull
    private static BitmapData decodeBitmap(DataReader in) throws IOException {
        in.readInt();
        int bits = in.read();
        int fileId = in.read();
        int pw = in.readShort();
        int ph = in.readShort();
        int dataLen = checkLength(in, in.readInt());
        byte[] pixelsJPEG = ByteArrayAllocator.get(dataLen);
        in.read(pixelsJPEG, 0, dataLen);
        return new BitmapData(pixelsJPEG, dataLen, pw, ph, 0, 0, fileId, bits);
    }

    /**
     * Decodes glyph definitions when the two bytes after the size are 6 and 0. When the first is 6
     * and the second is anything else, it returns records for glyphs already in the table, but
     * only while collecting; every other case returns null.
     */
    private List<Record> handleRasterCommand(Command command) throws IOException {
        DataReader in = openStream(command);
        int version = in.readByte();
        int size = in.readInt();
        if (size <= 0) {
            return null;
        }
        DataReader dis = in;
        int imageId = dis.read();
        int cmdId = dis.read();
        dis.read();
        if (imageId == 6 && cmdId == 0) {
            // Version 0 has no count, so entries are read until the stream is empty. An entry
            // whose group or slot is out of range is consumed but not stored, and it does not
            // advance charIndex: entries at (0,5), (20,1), (1,7) get indexInCommand 0, none, 1.
            if (version == 0) {
                int charIndex = 0;
                while (dis.available() > 0) {
                    int cacheNo = dis.read();
                    int cacheIdx = dis.readShort();
                    int w = dis.readShort();
                    int h = dis.readShort();
                    byte[] ascii = new byte[checkLength(dis, dis.readInt())];
                    dis.readFully(ascii);
                    if (cacheNo >= 0 && cacheIdx >= 0 && cacheNo < rasters.length && cacheIdx < RASTER_SLOTS) {
                        CachedFont fontChar = new CachedFont(cacheNo, cacheIdx, 0, 0, w, h, ascii);
                        fontChar.commandIndex = command.getIndex();
                        fontChar.indexInCommand = charIndex++;
                        rasters[cacheNo][cacheIdx] = fontChar;
                    }
                }
            } else {

                // From version 1 an unsigned count precedes the entries, and version 2 adds two
                // shorts per entry. A table of charCount chars follows the entries, in the same
                // order.
                int charCount = in.readUnsignedShort();

                int charIndex = 0;
                // Null placeholders keep the list aligned with the trailing char table, so the
                // i-th char goes to the i-th entry even when earlier entries were out of range.
                List<CachedFont> fontChars = new ArrayList<CachedFont>(charCount);
                for (int i = 0; i < charCount; i++) {
                    int cacheNo = dis.read();
                    int cacheIdx = dis.readShort();
                    if (version >= 2) {
                        dis.readShort();
                        dis.readShort();
                    }
                    int w = dis.readShort();
                    int h = dis.readShort();
                    byte[] ascii = new byte[checkLength(dis, dis.readInt())];
                    dis.readFully(ascii);

                    if (cacheNo >= 0 && cacheIdx >= 0 && cacheNo < rasters.length && cacheIdx < RASTER_SLOTS) {
                        CachedFont fontChar = new CachedFont(cacheNo, cacheIdx, 0, 0, w, h, ascii);
                        fontChar.commandIndex = command.getIndex();
                        fontChar.indexInCommand = charIndex++;
                        rasters[cacheNo][cacheIdx] = fontChar;
                        fontChars.add(fontChar);
                    } else {
                        fontChars.add(null);
                    }
                }
                for (int i = 0; i < charCount; i++) {

                    char fontChar = dis.readChar();

                    if (fontChars.get(i) != null) {
                        fontChars.get(i).setCharacter(fontChar);
                    }
                }
            }
        } else if (imageId == 6 && collecting) {
            List<Record> records = new ArrayList<Record>(16);
            // From version 2, 13 extra bytes are skipped. From version 3, 8 more are skipped after
            // the four shorts.
            if (version >= 2) {
                in.skip(5);
                in.skip(8);
            }
            dis.skipBytes(8);
            dis.readShort();
            dis.readShort();
            dis.readShort();
            dis.readShort();
            if (version >= 3) {
                dis.skip(8);
            }

            // One group number applies to every glyph reference that follows.
            int cacheNo = dis.read();
            dis.read();
            dis.readMedium();
            dis.readMedium();
            // From version 2, a block prefixed by a one-byte length is skipped; masking with 0xFF
            // keeps that length between 0 and 255.
            if (version >= 2) {
                int clen = dis.read() & 0xFF;
                dis.skip(clen);
            }
            // the remaining entries reference glyphs already held in the raster cache
            while (dis.available() > 0) {
                int cacheIdx = dis.readShort();

                dis.readShort();
                dis.readShort();
                // An out-of-range reference is passed over instead of failing the command, because
                // getRaster has no bounds check of its own.
                if (cacheNo < 0 || cacheNo >= rasters.length || cacheIdx < 0 || cacheIdx >= rasters[cacheNo].length) {
                    continue;
                }
                CachedFont fontChar = getRaster(cacheNo, cacheIdx);
                if (fontChar != null) {
                    // slot receives the glyph's position within its defining command, cacheIndex
                    // receives the group and rasterIndex receives the slot index.
                    RasterRecord rasterRecord = new RasterRecord(fontChar.key, fontChar.commandIndex, fontChar.indexInCommand, cacheNo, cacheIdx, fontChar);
                    // contains relies on RasterRecord.equals, so a glyph drawn several times by
                    // one command gives only one record.
                    if (!records.contains(rasterRecord)) {
                        records.add(rasterRecord);
                    }
                }
            }
            return records;
        }
        return null;
    }

    /**
     * Reads hotspot shorts and an image length. A positive length decodes a PNG that becomes the
     * current cursor with id -1. Otherwise the two shorts are taken as a pointer position, applied
     * only when both are above zero. It always returns null.
     */
    private List<Record> handleCursorCommand(Command command) throws IOException {
        DataReader in = openStream(command);
        in.readByte();
        int hotX = in.readShort();
        int hotY = in.readShort();
        int rd = in.readInt();
        if (rd > 0) {
            byte[] icon = new byte[checkLength(in, rd)];
            in.readFully(icon);
            ImageInputStream inputStream = ImageIO.createImageInputStream(new ByteArrayInputStream(icon, 0, rd));
            // Locks the static reader because setInput and read on one ImageReader must not
            // interleave between threads or instances.
            synchronized (pngReader) {
                try {
                    pngReader.setInput(inputStream);
                    BufferedImage bufferedImage = pngReader.read(0);
                    cursorInfo.cursor = bufferedImage;
                    cursorInfo.cursorId = -1;
                } finally {
                    inputStream.close();
                }
            }
            cursorInfo.cursorHotspotX = hotX;
            cursorInfo.cursorHotspotY = hotY;
        } else {
            if (hotX > 0 && hotY > 0) {
                cursorInfo.cursorX = hotX;
                cursorInfo.cursorY = hotY;
            }
        }
        return null;
    }

    /**
     * Like handleCursorCommand, but with a signed id byte before the length. With no image, id -1
     * moves the pointer and a filled slot id selects that stored cursor. With an image, the
     * decoded cursor is stored in its slot and made current.
     */
    private List<Record> handleCachedCursorCommand(Command command) throws IOException {

        List<Record> records = null;
        DataReader in = openStream(command);

        in.readByte();
        int hotX = in.readShort();
        int hotY = in.readShort();
        int cursorId = in.readByte();
        int rd = in.readInt();
        if (rd <= 0) {
            if (cursorId == -1) {
                // cursor id -1 carries only the mouse position
                if (hotX > 0 && hotY > 0) {
                    cursorInfo.cursorX = hotX;
                    cursorInfo.cursorY = hotY;
                }
            } else if (cursorId >= 0 && cursorId < cursors.length && cursors[cursorId] != null) {
                cursorInfo.cursor = cursors[cursorId].image;
                cursorInfo.cursorId = cursorId;
            }

        } else {
            byte[] icon = new byte[checkLength(in, rd)];
            in.readFully(icon);
            ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(icon, 0, rd));
            CursorRecord cursorRecord;
            synchronized (pngReader) {
                try {
                    pngReader.setInput(input);
                    BufferedImage bufferedImage = pngReader.read(0);

                    // Negative ids are negated back into the byte range: -5 becomes 5, but -128
                    // negates to 128, which the byte cast turns back to -128 and the range check
                    // then rejects.
                    if (cursorId < 0) {
                        cursorId = (byte) -cursorId;
                    }
                    if (cursorId < 0 || cursorId >= cursors.length) {
                        throw new IOException("Cursor id out of range: " + cursorId);
                    }
                    cursors[cursorId] = cursorRecord = new CursorRecord(command.getIndex(), cursorId, bufferedImage);
                    cursorInfo.cursor = bufferedImage;
                    cursorInfo.cursorId = cursorId;
                } finally {
                    input.close();
                }
            }
            // The record is the same object placed in cursors, not a copy.
            if (collecting) {
                records = new ArrayList<Record>();
                records.add(cursorRecord);
            }
        }
        return records;
    }

    /**
     * Re-parses a glyph definition command and returns a new CachedFont for the wanted entry, or
     * null if there is none. wantedIndex is compared with a counter that advances only for entries
     * below RASTER_GROUPS and RASTER_SLOTS.
     */
    public static CachedFont readRaster(Command command, int wantedIndex) throws IOException {
        DataReader in = openStream(command);
        int version = in.readByte();
        int size = in.readInt();
        if (size <= 0) {
            return null;
        }
        DataReader dis = in;
        int imageId = dis.read();
        int cmdId = dis.read();
        dis.read();
        if (imageId == 6 && cmdId == 0) {
            if (version == 0) {
                int charIndex = 0;
                while (dis.available() > 0) {
                    int cacheNo = dis.read();
                    int cacheIdx = dis.readShort();
                    int w = dis.readShort();
                    int h = dis.readShort();
                    int s = checkLength(dis, dis.readInt());
                    if (cacheNo < RASTER_GROUPS && cacheIdx < RASTER_SLOTS) {
                        if (charIndex == wantedIndex) {
                            byte[] ascii = new byte[s];
                            dis.readFully(ascii);
                            CachedFont fontChar = new CachedFont(cacheNo, cacheIdx, 0, 0, w, h, ascii);
                            fontChar.commandIndex = command.getIndex();
                            fontChar.indexInCommand = wantedIndex;
                            return fontChar;
                        }
                        charIndex++;
                    }
                    // Entries that are not returned have their image bytes skipped, so the next
                    // entry header is read from the right offset.
                    dis.skipBytes(s);
                }

            } else {

                // The trailing char table is never reached, because the method returns inside the
                // loop, so a glyph from this path has no character set on it.
                int charCount = in.readUnsignedShort();

                int charIndex = 0;
                List<CachedFont> fontChars = new ArrayList<CachedFont>(charCount);
                for (int i = 0; i < charCount; i++) {
                    int cacheNo = dis.read();
                    int cacheIdx = dis.readShort();
                    if (version >= 2) {
                        dis.readShort();
                        dis.readShort();
                    }
                    int w = dis.readShort();
                    int h = dis.readShort();
                    int s = checkLength(dis, dis.readInt());
                    if (cacheNo < RASTER_GROUPS && cacheIdx < RASTER_SLOTS) {
                        if (charIndex == wantedIndex) {
                            byte[] ascii = new byte[s];
                            dis.readFully(ascii);
                            CachedFont fontChar = new CachedFont(cacheNo, cacheIdx, 0, 0, w, h, ascii);
                            fontChar.commandIndex = command.getIndex();
                            fontChar.indexInCommand = wantedIndex;
                            return fontChar;
                        }
                        charIndex++;
                    }
                    dis.skipBytes(s);
                }

            }
        }

        return null;
    }

    @Override
    public synchronized void setAll(BitmapData[][] mBitmaps, CachedFont[][] mRasters, CursorRecord[] mCursors, CommandRenderer.CursorInfo mCursorInfo) {
        if (mBitmaps != null) {
            setBitmaps(mBitmaps);
        }
        if (mRasters != null) {
            setRasters(mRasters);
        }
        if (mCursors != null) {
            setCursors(mCursors);
        }
        if (mCursorInfo != null) {
            setCursorInfo(mCursorInfo);
        }
    }

    @Override
    public synchronized void copyTo(RenderCache nextCache) {
        // Runs the target's copyFrom while this instance's lock is held, and copyFrom calls back
        // into this instance's synchronized getters.
        nextCache.copyFrom(this);
    }

    @Override
    public synchronized void copyFrom(RenderCache backupCache) {
        // Only bitmaps and rasters are copied; the cursor slots and cursor info stay as they were.
        setBitmaps(backupCache.getBitmaps());
        setRasters(backupCache.getRasters());
    }

    protected void setRasters(CachedFont[][] cacheRasters) {
        if (cacheRasters == null) {
            return;
        }
        // Iterates this cache's groups, so the source needs at least as many rows. The CachedFont
        // objects are shared, not duplicated. Slots past the source row's length keep their old
        // entries, and a shorter local row is replaced by a larger one first.
        for (int i = 0; i < rasters.length; i++) {
            CachedFont[] rs = cacheRasters[i];
            CachedFont[] rss = rasters[i];
            if (rs.length > rss.length) {
                rss = rasters[i] = new CachedFont[rs.length];
            }
            System.arraycopy(rs, 0, rss, 0, rs.length);
        }
    }

    protected void setBitmaps(BitmapData[][] cacheBitmaps) {
        if (cacheBitmaps == null) {
            return;
        }
        // Goes through setBitmap so each copied bitmap is retained and each displaced one
        // released. As with rasters, slots past the source row's length are kept and the source
        // needs at least five rows.
        for (int i = 0; i < bitmaps.length; i++) {
            BitmapData[] bs = cacheBitmaps[i];
            BitmapData[] bss = bitmaps[i];
            if (bs.length > bss.length) {
                BitmapData[] b = new BitmapData[bs.length];
                bss = bitmaps[i] = b;
            }
            for (int j = 0; j < bs.length; j++) {
                setBitmap(i, j, bs[j]);
            }
        }
    }

    /**
     * Clear cache contents.
     */
    @Override
    public synchronized void clear() {
        // Each stored bitmap is released once, matching the retain done when it was stored. Rows
        // keep their grown sizes, and cursors are not touched.
        for (int i = 0; i < bitmaps.length; i++) {
            BitmapData[] bs = bitmaps[i];
            for (int j = 0; j < bs.length; j++) {
                BitmapData image = bs[j];
                if (image != null) {
                    image.release();
                }
                bs[j] = null;
            }
        }

        for (int i = 0; i < rasters.length; i++) {
            CachedFont[] rs = rasters[i];
            for (int j = 0; j < rs.length; j++) {
                rs[j] = null;
            }
        }
    }

    @Override
    public synchronized BitmapData[][] getBitmaps() {
        return bitmaps;
    }

    @Override
    public synchronized CachedFont[][] getRasters() {
        return rasters;
    }

    private static DataReader openStream(Command command) throws IOException {


        // Every parser starts right after the two-byte command code, which the next call skips.
        DataReader din = new DataReader(new ByteArrayInputStream(command.getDataBuffer(), 0, command.getDataLen()));

        din.skipBytes(2); // command code

        return din;
    }

    private static int checkLength(DataReader in, int len) throws IOException {
        // Bounds a length read from the payload before it is used to allocate or read: with 100
        // bytes remaining, a length of 200 or -1 throws instead of allocating.
        if (len < 0 || len > in.available()) {
            throw new IOException("Invalid data length: " + len);
        }
        return len;
    }

    /**
     * Initialize the bitmap cache files.
     */
    private void initBitmaps() {
        // Five rows, of 600, 600, 2048, 2048 and 2048 slots; handleBitmapCommand rejects a cache
        // id of 5 or more.
        bitmaps = new BitmapData[5][];
        bitmaps[0] = new BitmapData[600];
        bitmaps[1] = new BitmapData[600];
        bitmaps[2] = new BitmapData[2 * 1024];
        bitmaps[3] = new BitmapData[2 * 1024];
        bitmaps[4] = new BitmapData[2 * 1024];
    }

    private void storeBitmap(int fileId, int indexInFile, BitmapData image) {
        // The retain comes before the release, so storing the object already in the slot never
        // drops its count to zero in between.
        image.retain();
        BitmapData[] cf = ensureBitmapRow(fileId, indexInFile);
        BitmapData cachedImage = cf[indexInFile];
        if (cachedImage != null) {
            cachedImage.release();
        }
        cf[indexInFile] = image;
    }

    @NotNull
    private BitmapData[] ensureBitmapRow(int fileId, int indexInFile) {
        BitmapData[] cf = bitmaps[fileId];
        // Grows in steps of 2048 until the index fits: a 600-slot row asked for index 3000 becomes
        // 2648 and then 4696 slots, with old entries copied over.
        if (indexInFile >= cf.length) {
            int to = cf.length;
            while (indexInFile >= to) {
                to += 2048;
            }
            BitmapData[] cf2 = new BitmapData[to];
            System.arraycopy(cf, 0, cf2, 0, cf.length);
            cf = bitmaps[fileId] = cf2;
        }
        return cf;
    }

    @Override
    public synchronized BitmapData getBitmap(int fileId, int indexInFile) {
        // An index past the row's end gives null, but fileId is not checked and must be below
        // five.
        BitmapData[] cf = bitmaps[fileId];
        if (indexInFile < cf.length) {
            return cf[indexInFile];
        } else {
            return null;
        }
    }

    @Override
    public synchronized void setBitmap(int fileId, int indexInFile, BitmapData image) {
        BitmapData[] cf = ensureBitmapRow(fileId, indexInFile);

        BitmapData cachedImage = cf[indexInFile];
        // Storing the object already in the slot returns early, leaving its count as it is; null
        // clears the slot and releases the previous bitmap.
        if (cachedImage == image) {
            return;
        }
        if (image != null) {
            image.retain();
        }
        if (cachedImage != null) {
            cachedImage.release();
        }
        cf[indexInFile] = image;
    }

    @Override
    public synchronized CachedFont getRaster(int fontName, int slot) {
        // There is no bounds check here, so the caller must keep the group below 12 and the slot
        // within its row.
        return rasters[fontName][slot];
    }

    @Override
    public synchronized void setRaster(int fontName, int slot, CachedFont font) {
        rasters[fontName][slot] = font;
    }

    @Override
    public boolean isCollecting() {
        return collecting;
    }

    @Override
    public void setCollecting(boolean collecting) {
        this.collecting = collecting;
    }

    @Override
    public CursorRecord[] getCursors() {
        return cursors;
    }

    @Override
    public void setCursors(CursorRecord[] mCursors) {
        // Each record is copied, so later changes to mCursors do not reach this cache. mCursors
        // must not exceed the 32 slots, and slots beyond its length keep their current records.
        for (int i = 0; i < mCursors.length; i++) {
            if (mCursors[i] != null) {
                cursors[i] = new CursorRecord(mCursors[i]);
            } else {
                cursors[i] = null;
            }
        }
    }

    @Override
    public CommandRenderer.CursorInfo getCursorInfo() {
        return cursorInfo;
    }

    @Override
    public void setCursorInfo(CommandRenderer.CursorInfo mCursorInfo) {
        // The existing cursorInfo object is kept and passed to copy, so a reference returned by
        // getCursorInfo stays the one this cache updates.
        cursorInfo.copy(mCursorInfo);
    }

    /**
     * Parses a cached-cursor command with the same id handling as handleCachedCursorCommand, but
     * does not check the id range or store anything. It drops the hotspot values and returns null
     * when the command carries no image.
     */
    public static CursorRecord readCursor(Command command) throws IOException {
        DataReader in = openStream(command);
        in.readByte();
        in.readShort();
        in.readShort();
        int cursorId = in.readByte();
        int rd = in.readInt();
        if (rd > 0) {
            byte[] icon = new byte[checkLength(in, rd)];
            in.readFully(icon);
            ImageInputStream inputStream = ImageIO.createImageInputStream(new ByteArrayInputStream(icon, 0, rd));
            BufferedImage bufferedImage = null;
            synchronized (pngReader) {
                try {
                    pngReader.setInput(inputStream);
                    bufferedImage = pngReader.read(0);
                } finally {
                    inputStream.close();
                }
            }
            if (cursorId < 0) {
                cursorId = (byte) -cursorId;
            }

            return new CursorRecord(command.getIndex(), cursorId, bufferedImage);
        } else {
            return null;
        }
    }
}

/*
 * Encodes and decodes a bitmap cache command whose shape depends on cacheOp. Op 0 stores a bitmap
 * and carries its pixel format, size and bytes. Any other op restores, and carries a clip and a
 * bounds rectangle instead. Encoding writes a 7-byte header (type id, version, body length), then
 * the fixed op fields, then the tail for that branch; decoding reads them back in the same order.
 * The command holds a counted reference to its BitmapData: setBitmap acquires it, retain and
 * setIndex pass through to it, and free releases it and drops the field.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.cache2.ByteArrayAllocator;

import java.awt.Rectangle;
import java.io.IOException;

public class BitmapCacheCommand extends Command {
    private int cacheOp;
    private int cacheFlags;
    private int cacheId;
    private int cacheSize;
    private int boundsX;
    private int boundsY;
    private int boundsWidth;
    private int boundsHeight;
    private BitmapData bitmapCache;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /**
     * Builds a store or restore command. A given bitmap is acquired here, so a later free balances
     * it. Bounds and clip stay zero until setBounds or setClip is called.
     */
    public BitmapCacheCommand(int cacheOp, int cacheFlags, int cacheId, int cacheSize, BitmapData bitmapCache) {
        super(0);
        this.cacheOp = cacheOp;
        this.cacheFlags = cacheFlags;
        this.cacheId = cacheId;
        this.cacheSize = cacheSize;

        setBitmap(bitmapCache);
    }

    /**
     * Rebuilds a command from its encoded bytes; restoreMetaData fills the fields from the
     * command's data stream.
     */
    public BitmapCacheCommand(byte[] buf, int off, byte[] metaBuf, int metaOff) throws IOException {
        super(buf, off);
        restoreMetaData(metaBuf, metaOff);
    }

    @Override
    public CommandType getType() {
        return CommandType.BITMAP_CACHE_COMMAND;
    }

    /**
     * For a store op these stay zero unless setBounds was called, because decoding fills bounds
     * only on the restore branch.
     */
    @Override
    public Rectangle getBounds() {
        return new Rectangle(boundsX, boundsY, boundsWidth, boundsHeight);
    }

    @Override
    public boolean isReducible() {
        return true;
    }

    @Override
    public boolean isDrawable() {
        return true;
    }

    public void setBounds(int x, int y, int width, int height) {
        boundsX = x;
        boundsY = y;
        boundsWidth = width;
        boundsHeight = height;
    }

    /**
     * Sizes the whole record first, writes it once, then overwrites the length field with the
     * count actually written.
     */
    @Override
    protected synchronized void encodeByteData() throws IOException {
        if (encoded)
            return;

        encoded = true;

        // header (type, version, length) + op, flags, id, size
        int len = 2 + 1 + 4 + 1 + 1 + 2 + 4;

        // The fixed part is 15 bytes. A store adds 10 bytes of format fields plus the pixel bytes,
        // so 100 pixel bytes give 125 bytes in all. A restore adds 15 bytes, for 30 in all.
        if (cacheOp == 0) {
            len += 1 + 1 + 2 + 2 + 4;
            len += bitmapCache.getDataLength();
        } else {
            len += 1 + 2 + 2 + 2 + 2 + 2 + 2 + 2;
        }

        byteDataOut.ensureCapacity(len);

        DataWriter dataWriter = new DataWriter(byteDataOut);

        dataWriter.writeShort(getType().getId());
        dataWriter.writeByte(version);

        // pos marks where the length field starts, so it can be rewritten once the body is out.
        int pos = dataWriter.getCountInt();

        // Counts only the bytes after the 7-byte header; for the 125-byte store above this is 118.
        dataWriter.writeInt(len - 7);

        dataWriter.write(cacheOp);
        dataWriter.write(cacheFlags);
        dataWriter.writeShort(cacheId);
        dataWriter.writeInt(cacheSize);

        if (cacheOp == 0) {
            dataWriter.write(bitmapCache.getBitsPerPixel());
            dataWriter.write(bitmapCache.getByteOrder());
            dataWriter.writeShort(bitmapCache.getWidth());
            dataWriter.writeShort(bitmapCache.getHeight());

            dataWriter.writeInt(bitmapCache.getDataLength());
            dataWriter.write(bitmapCache.getData(), 0, bitmapCache.getDataLength());
        } else {
            // clipX goes out as a single byte and the other seven values as shorts, matching the
            // reads in restoreMetaData.
            dataWriter.write(clipX);
            dataWriter.writeShort(clipY);
            dataWriter.writeShort(boundsX);
            dataWriter.writeShort(boundsY);
            dataWriter.writeShort(boundsWidth);
            dataWriter.writeShort(boundsHeight);
            dataWriter.writeShort(clipWidth);
            dataWriter.writeShort(clipHeight);
        }

        dataWriter.flush();

        // patch the length field now that the real size is known
        writeInt(pos, dataWriter.getCountInt() - 7);
    }

    /**
     * Reads from getByteDataInputStream in encode order; the type id and length are read only to
     * skip past them.
     */
    @Override
    public void restoreMetaData(byte[] buf, int off) throws IOException {
        DataReader dataInput = getByteDataInputStream();

        dataInput.readShort();
        version = dataInput.readByte();
        dataInput.readInt();

        cacheOp = dataInput.read();
        cacheFlags = dataInput.read();
        cacheId = dataInput.readShort();
        cacheSize = dataInput.readInt();

        if (cacheOp == 0) {
            int bpp = dataInput.read();
            int order = dataInput.read();
            short width = dataInput.readShort();
            short height = dataInput.readShort();
            int len = dataInput.readInt();
            // The declared length must fit in the bytes left in the stream; a negative or
            // oversized value fails with IOException before any buffer is taken.
            if (len < 0 || len > dataInput.available()) {
                throw new IOException("Invalid bitmap data length: " + len);
            }
            // The buffer comes from ByteArrayAllocator, and BitmapData is told that len bytes of
            // it are valid.
            byte[] data = ByteArrayAllocator.get(len);
            dataInput.read(data, 0, len);

            BitmapData bitmapData = new BitmapData(data, len, width, height, 0, 0, order, bpp);
            bitmapData.setCacheSize(cacheSize);
            // setBitmap acquires the decoded bitmap, so a decoded command holds a reference just
            // as one built with the first constructor does.
            setBitmap(bitmapData);
        } else {
            clipX = dataInput.read();
            clipY = dataInput.readShort();
            boundsX = dataInput.readShort();
            boundsY = dataInput.readShort();
            boundsWidth = dataInput.readShort();
            boundsHeight = dataInput.readShort();
            clipWidth = dataInput.readShort();
            clipHeight = dataInput.readShort();
        }
    }

    @Override
    public void setIndex(long index) {
        super.setIndex(index);
        if (bitmapCache != null)
            bitmapCache.setIndex(index);
    }

    @Override
    public synchronized void addReference() {
        super.addReference();
    }

    @Override
    public synchronized void retain() {
        super.retain();
        if (bitmapCache != null)
            bitmapCache.retain();
    }

    @Override
    public synchronized void free() {
        super.free();
        if (bitmapCache != null) {
            bitmapCache.release();
            bitmapCache = null;
        }
    }

    @Override
    public int getCacheOp() {
        return cacheOp;
    }

    public int getOp() {
        return cacheOp;
    }

    /**
     * Any nonzero op counts as a restore, so isStoreOp and isRestoreOp are always opposites.
     */
    public boolean isStoreOp() {
        return cacheOp == 0;
    }

    public boolean isRestoreOp() {
        return cacheOp != 0;
    }

    public int getFlags() {
        return cacheFlags;
    }

    public int getCacheId() {
        return cacheId;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * A non-null bitmap is acquired before it is stored; null just clears the field.
     */
    protected void setBitmap(BitmapData bitmap) {
        if (bitmap != null) {
            bitmap.acquire();
            this.bitmapCache = bitmap;
        } else {
            this.bitmapCache = null;
        }
    }

    public BitmapData getBitmap() {
        return bitmapCache;
    }

    public int getBitmapWidth() {
        // Returns 0 when no bitmap is held, as for a restore op or after free.
        return bitmapCache != null ? bitmapCache.getWidth() : 0;
    }

    public int getBitmapHeight() {
        return bitmapCache != null ? bitmapCache.getHeight() : 0;
    }

    public void setClip(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    public int getClipX() {
        return clipX;
    }

    public int getClipY() {
        return clipY;
    }

    public int getClipWidth() {
        return clipWidth;
    }

    public int getClipHeight() {
        return clipHeight;
    }
}

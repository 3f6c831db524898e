/*
 * Declares the contract for a cache of bitmaps, glyph rasters and cursor images that is built up
 * by feeding commands to applyCommand. It also defines the record types that applyCommand can hand
 * back to name the cached entries a command refers to. Each record carries a key and the index of
 * the command that produced its entry, so the entry can be traced back to that command. copyTo and
 * copyFrom move bitmap and raster contents between two caches, and setAll restores several parts
 * of the state at once.
 */
package com.zentario.desktop.cache;

import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.record.renderer.CommandRenderer;

import java.awt.image.BufferedImage;
import java.util.List;

public interface RenderCache {
    /**
     * Base type for the entries returned by applyCommand: key identifies the cached object and
     * commandIndex is the index of the command that defined it.
     */
    class Record {
        public static final int TYPE_BITMAP = 1;
        public static final int TYPE_RASTER = 2;
        public static final int TYPE_CURSOR = 4;

        public Record() {
        }

        public Record(int key, long commandIndex) {

            this.key = key;
            this.commandIndex = commandIndex;
        }

        public int key;
        public long commandIndex;


    }

    /**
     * The key passed to the base class is the cursor id, so key and cursorId always hold the same
     * value after this constructor.
     */
    class CursorRecord extends Record {
        public CursorRecord(long commandIndex, int cursorId, BufferedImage image) {
            super(cursorId, commandIndex);
            this.cursorId = cursorId;
            this.image = image;
        }

        /**
         * Copies the fields one by one; the BufferedImage reference is shared with src, not
         * duplicated.
         */
        public CursorRecord(CursorRecord src) {
            this.key = src.key;
            this.commandIndex = src.commandIndex;
            this.cursorId = src.cursorId;
            this.image = src.image;
        }

        public BufferedImage image;
        public int cursorId;
    }

    class RasterRecord extends Record {
        public RasterRecord() {

        }

        /**
         * The fontName argument is stored in cacheIndex, and slot carries whatever position value
         * the caller passes.
         */
        public RasterRecord(int key, long commandIndex, int slot, int fontName, int rasterIndex, CachedFont raster) {
            super(key, commandIndex);
            this.slot = slot;
            this.cacheIndex = fontName;
            this.rasterIndex = rasterIndex;
            this.raster = raster;
        }


        public int slot;
        public int cacheIndex;
        public int rasterIndex;
        public CachedFont raster;

        /**
         * Equality uses the key, command index and the three position fields, but not the raster
         * reference, so two records for the same glyph position from the same command compare
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RasterRecord)) return false;
            RasterRecord that = (RasterRecord) o;
            if (key != that.key) return false;
            if (commandIndex != that.commandIndex) return false;
            if (cacheIndex != that.cacheIndex) return false;
            if (rasterIndex != that.rasterIndex) return false;
            return slot == that.slot;
        }

        @Override
        public int hashCode() {
            int result = key;
            // Folds the 64-bit commandIndex into 32 bits by XOR-ing its high and low halves before
            // the usual multiply-by-31 chaining.
            result = 31 * result + (int) (commandIndex ^ (commandIndex >>> 32));
            result = 31 * result + cacheIndex;
            result = 31 * result + rasterIndex;
            result = 31 * result + slot;
            return result;
        }
    }

    class BitmapRecord extends Record {
        public BitmapRecord() {
        }

        public BitmapRecord(int key, long commandIndex, int cacheFile, int indexInFile, BitmapData bufferedImage) {
            super(key, commandIndex);
            this.cacheIndex = cacheFile;
            this.slotIndex = indexInFile;
            setBitmap(bufferedImage);
        }


        public int cacheIndex, slotIndex;
        private BitmapData bitmap;

        public BitmapData getBitmap() {
            return bitmap;
        }

        /**
         * A non-null bitmap is retained on every assignment, so the record holds its own reference
         * count alongside the cache's; null is stored without retaining anything.
         */
        public void setBitmap(BitmapData bitmap) {
            this.bitmap = bitmap;
            if (bitmap != null) {
                bitmap.retain();
            }
        }
    }

    void copyTo(RenderCache nextCache);

    void copyFrom(RenderCache backupCache);

    void clear();

    /**
     * Returns the records for the entries the command refers to, or null when it produces none.
     */
    List<Record> applyCommand(Command command);

    BitmapData[][] getBitmaps();

    CachedFont[][] getRasters();

    BitmapData getBitmap(int cacheFile, int indexInFile);

    void setBitmap(int cacheFile, int indexInFile, BitmapData image);

    CachedFont getRaster(int fontName, int slot);

    void setRaster(int fontName, int slot, CachedFont fontChar);

    void setAll(BitmapData[][] mBitmaps, CachedFont[][] mRasters, CursorRecord[] mCursors, CommandRenderer.CursorInfo mCursorInfo);

    boolean isCollecting();

    void setCollecting(boolean collecting);

    CursorRecord[] getCursors();

    void setCursors(CursorRecord[] mCursors);

    CommandRenderer.CursorInfo getCursorInfo();

    void setCursorInfo(CommandRenderer.CursorInfo mCursorInfo);
}

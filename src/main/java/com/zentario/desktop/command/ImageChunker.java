/*
 * Cuts a region of an image into tiles of up to TILE_WIDTH by TILE_HEIGHT pixels and encodes each
 * tile as JPEG or WebP. The output is one byte stream of tile records, each holding its x and y
 * offset, a byte length and the encoded bytes. That stream is built on the first encode call and
 * kept. The static computeHashes walks the same tile grid over a region of another image and
 * returns a position, size and hash for each tile.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.util.ImageCodec;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.cache2.BufferedImageAllocator;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageChunker {
    /**
     * 20 * 1024 is 20480 pixels per side, so a region smaller than that in both directions forms a
     * single tile.
     */
    static int TILE_WIDTH = 20 * 1024;
    static int TILE_HEIGHT = 20 * 1024;
    private int width;
    private int height;
    private byte[] data;
    private BufferedImage image;
    private float quality;
    private boolean ownsImage;

    public ImageChunker(BufferedImage image) {
        this(image, new Rectangle(0, 0, image.getWidth(), image.getHeight()), 0.75F);
    }

    public ImageChunker(BufferedImage image, Rectangle subRect) {
        this(image, subRect, 0.75F);
    }

    public ImageChunker(BufferedImage image, float quality) {
        this(image, new Rectangle(0, 0, image.getWidth(), image.getHeight()), quality);
    }

    /**
     * getSubimage shares pixel data with the source image, so changes to the source before the
     * first encode show up in its output.
     */
    public ImageChunker(BufferedImage image, Rectangle subRect, float quality) {
        this.quality = quality;
        width = subRect.width;
        height = subRect.height;
        this.image = image.getSubimage(subRect.x, subRect.y, subRect.width, subRect.height);
    }

    /**
     * The second null check, inside the lock, stops two threads from both encoding. If writing
     * throws IOException, data stays null, null is returned and the next call tries again. Once
     * data is set, later calls return it whatever format they pass.
     */
    public byte[] encode(String format) {
        if (data == null) {
            synchronized (this) {
                if (data == null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataWriter dataWriter = new DataWriter(baos);
                    try {
                        writeTiles(image, format, dataWriter);
                        data = baos.toByteArray();
                    } catch (IOException e) {

                    } finally {
                        IoUtils.closeQuietly(dataWriter);
                    }
                }
            }
        }

        return data;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Tiles go row by row, left to right, with offsets relative to the subimage; format must be
     * "jpeg" or "webp". A 30000×10000 region gives tiles at (0,0) 20480 wide and at (20480,0) 9520
     * wide.
     */
    private void writeTiles(BufferedImage image, String format, DataWriter dataWriter) throws IOException {
        for (int ty = 0; ty < height; ty += TILE_HEIGHT) {
            for (int tx = 0; tx < width; tx += TILE_WIDTH) {
                int tileWidth = Math.min(TILE_WIDTH, width - tx);
                int tileHeight = Math.min(TILE_HEIGHT, height - ty);

                BufferedImage tileImage = image.getSubimage(tx, ty, tileWidth, tileHeight);
                byte[] bytesTile = null;
                switch (format) {
                    case "jpeg":
                        bytesTile = ImageCodec.encodeJpegBytes(tileImage, quality);
                        break;
                    case "webp":
                        bytesTile = ImageCodec.encodeWebp(tileImage, quality);
                        break;
                }

                dataWriter.writeShort(tx);
                dataWriter.writeShort(ty);
                dataWriter.writeInt(bytesTile.length);
                dataWriter.write(bytesTile);
            }
        }

        dataWriter.flush();
    }

    /**
     * Coordinates in the result include destX and destY. The raster must hand out int[] data
     * elements for the cast below. A 100×50 region uses a 5000-int buffer and a pow31 exponent of
     * 419430400 - 5000 = 419425400.
     */
    public static List<HashInfo> computeHashes(BufferedImage image, int destX, int destY, int width, int height) {
        List<HashInfo> list = new ArrayList<>();
        // Each of these arrays holds one tile clipped to the region size.
        int[] buffer = new int[Math.min(TILE_HEIGHT, height) * Math.min(TILE_WIDTH, width)];
        int[] nulls = new int[buffer.length];

        for (int ty = 0; ty < height; ty += TILE_HEIGHT) {
            for (int tx = 0; tx < width; tx += TILE_WIDTH) {
                int tileWidth = Math.min(TILE_WIDTH, width - tx);
                int tileHeight = Math.min(TILE_HEIGHT, height - ty);

                // clear the buffer so smaller edge tiles hash without leftover pixels
                System.arraycopy(nulls, 0, buffer, 0, nulls.length);

                // The tile's pixels are packed from index 0 at the tile's own width.
                // Arrays.hashCode folds each element as 31*h+e, so each appended zero multiplies
                // the hash by 31; the pow31 factor therefore equals hashing an array of full tile
                // size.
                buffer = (int[]) image.getRaster().getDataElements(tx + destX, ty + destY, tileWidth, tileHeight, buffer);

                // The hash covers a full-size tile, zero padding included.
                int tileHash = Arrays.hashCode(buffer) * pow31(TILE_HEIGHT * TILE_WIDTH - buffer.length);
                // Stores the absolute position and the clipped tile size alongside the hash.
                list.add(new HashInfo(tx + destX, ty + destY, tileWidth, tileHeight, tileHash));
            }
        }

        return list;
    }

    /**
     * Raises 31 to exponent by squaring, with int overflow wrapping the same way it does in
     * Arrays.hashCode. For exponent 5 (binary 101), result takes 31 and base becomes 961, then
     * 923521; the top bit multiplies result to 28629151, which is 31^5. An exponent of zero or
     * less returns 1.
     */
    private static int pow31(int exponent) {
        int result = 1;
        int base = 31;
        while (exponent > 0) {
            if ((exponent & 1) != 0) {
                result *= base;
            }
            base *= base;
            exponent >>= 1;
        }
        return result;
    }

    public BufferedImage getImage() {
        return image;
    }

    public float getQuality() {
        return quality;
    }

    public boolean isOwnsImage() {
        return ownsImage;
    }

    /**
     * Hands the image back to BufferedImageAllocator only when ownsImage is set; after that
     * getImage returns null.
     */
    public void release() {
        if (ownsImage && image != null) {
            BufferedImageAllocator.release(image);
            image = null;
        }
    }


    /**
     * One tile's absolute position, clipped size and hash.
     */
    public static class HashInfo {
        public int x, y, width, height;
        public int hashCode;

        public HashInfo(int x, int y, int width, int height, int hashCode) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.hashCode = hashCode;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("HashInfo{");
            sb.append("x=").append(x);
            sb.append(", y=").append(y);
            sb.append(", width=").append(width);
            sb.append(", height=").append(height);
            sb.append(", hashCode=").append(hashCode);
            sb.append('}');
            return sb.toString();
        }
    }
}

/*
 * Pixel and bitmap helpers for recognising glyphs in an int[] image stored row by row with stride
 * w, where only the low 24 colour bits of a pixel are compared. Row and column tests feed the
 * bounding-box finders, and extractGlyphBitmap packs a region into a one-bit-per-pixel bitmap with
 * byte-padded rows. The matchers lay a glyph's bitmap, decoded from its hash and cached on the
 * glyph by glyphBitmap, over the image at a given rectangle. glyphHashes and hashBitmapColumns
 * turn an image region or a packed bitmap into a list of column-group hashes. A static set of
 * symbol characters, loaded once from a classpath resource, backs isSymbol.
 */
package com.zentario.desktop.ocr;

import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.util.ByteEncoder;
import com.zentario.desktop.util.Base64Utils;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OcrImageUtils
{
    /**
     * Only keys matter; every stored value is 1. Filled once by the static initializer below.
     */
    static Map<Character, Integer> SYMBOL_SET = new ConcurrentHashMap<Character, Integer>();
    
    static {
        loadSymbols();
    }
    
    private static void loadSymbols()
    {
        InputStream in = null;
        BufferedReader sr = null;
        try {
            in = OcrImageUtils.class.getResourceAsStream("/ocr/symbols.txt");
            // Read in 128-char chunks; every character except newline, carriage return, space and
            // tab becomes a symbol, so the file's line layout does not matter.
            sr = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            char[] cbuf = new char[128];
            while (true) {
                int len = sr.read(cbuf);
                if (len == -1) {
                    break;
                }
                for (int i = 0; i < len; i++) {
                    char ch = cbuf[i];
                    if (ch == '\n' || ch == ' ' || ch == '\r' || ch == '\t') {
                        continue;
                    }
                    SYMBOL_SET.put(ch, 1);
                }
            }
        }
        catch (IOException ex) {
            // A read error is printed and leaves the set holding whatever was loaded before it.
            ex.printStackTrace();
        }
        finally {
            try {
                // Closing the reader also closes the stream it wraps, so in is closed directly
                // only when the reader was never created.
                if (sr != null) {
                    sr.close();
                }
                else if (in != null) {
                    in.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Computes the packed size of a width by height bitmap, one bit per pixel with each row
     * rounded up to whole bytes, and encodes no more than the array holds. Example: width 10,
     * height 12 gives 2 bytes per row, so 24 bytes.
     */
    public static String bytesToString(byte[] bits, int width, int height)
    {
        int len = ((width - 1) / 8 + 1) * height;
        return ByteEncoder.encode(bits, 0, Math.min(len, bits.length));
    }
    
    public static int hashPointList(List<Point> pts)
    {
        return hashPointPrefix(pts, pts.size());
    }

    /**
     * Packs the first count points as x,y byte pairs and hashes them with Arrays.hashCode.
     * Coordinates keep only their low 8 bits, so offsets 1 and 257 hash alike. Returns 0 for count
     * 0 or a list shorter than count, which makes an empty list hash to 0.
     */
    public static int hashPointPrefix(List<Point> pts, int count)
    {
        if (count == 0 || pts.size() < count)
            return 0;
        byte[] temp = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            Point pt = pts.get(i);
            temp[i * 2] = (byte)pt.x;
            temp[i * 2 + 1] = (byte)pt.y;
        }
        return Arrays.hashCode(temp);

    }

    /**
     * Checks [x1, x2) on row y, ignoring the top byte of each pixel and of c; an empty range gives
     * true.
     */
    public static boolean isRowFreeOfColor(final int[] pix, final int w, final int y, final int x1, final int x2,
            int c)
    {
        c = c & 0x00ffffff;
        int s = y * w;
        for (int x = x1; x < x2; x++) {
            if ((pix[s + x] & 0x00ffffff) == c)
                return false;
        }
        return true;
    }

    /**
     * Only pure white (0xffffff in the low 24 bits) passes; any other colour makes the row fail.
     */
    public static boolean isRowAllWhite(final int[] pix, final int w, final int y, final int x1, final int x2,
            int c)
    {
        c = c & 0x00ffffff;
        int bgColor = 0x00ffffff;
        int s = y * w;
        for (int x = x1; x < x2; x++) {
            if ((pix[s + x] & 0x00ffffff) != bgColor)
                return false;
        }
        return true;
    }

    /**
     * Walks down column x from y1 to y2 - 1 by stepping the index by w per row.
     */
    public static boolean isColumnFreeOfColor(final int[] pix, final int w, final int x, final int y1, final int y2,
            int c)
    {
        c = c & 0x00ffffff;
        int s = y1 * w + x;
        for (int y = y1; y < y2; y++) {
            if ((pix[s] & 0x00ffffff) == c)
                return false;
            s += w;
        }
        return true;
    }

    public static boolean isColumnAllWhite(final int[] pix, final int w, final int x, final int y1, final int y2,
            int c)
    {
        c = c & 0x00ffffff;
        int bgColor = 0x00ffffff;
        int s = y1 * w + x;
        for (int y = y1; y < y2; y++) {
            if ((pix[s] & 0x00ffffff) != bgColor)
                return false;
            s += w;
        }
        return true;
    }    

    /**
     * Opposite of isColumnFreeOfColor: true only if every pixel in [y1, y2) has colour c, and also
     * for an empty range.
     */
    public static boolean isColumnAllColor(final int[] pix, final int w, final int x, final int y1, final int y2,
            int c)
    {
        c = c & 0x00ffffff;
        int s = y1 * w + x;
        for (int y = y1; y < y2; y++) {
            if ((pix[s] & 0x00ffffff) != c)
                return false;
            s += w;
        }
        return true;
    }

    /**
     * Every non-white pixel in [x1, x2) by [y1, y2) becomes a set bit, most significant bit first,
     * in rows padded to pw bytes. Returns null when the region has no non-white pixel.
     */
    public static CachedFont extractGlyphBitmap(final int[] pix, final int w,
            final int x1, final int y1, final int x2, final int y2, final int c)
    {
        int gw = (x2 - x1);
        int gh = (y2 - y1);
        int pw = (gw - 1) / 8 + 1;
        byte[] ret = null;
        boolean empty = true;
        ret = new byte[pw * gh];
        int skipColor = c & 0x00ffffff;
        for (int y = y1; y < y2; y++) {
            int row = y * w;
            int idx = (y - y1) * pw;
            for (int x = x1; x < x2; x++) {
                int d = (pix[row + x] & 0x00ffffff);
                if (d != 0x00ffffff) {
                    // Example: gw 10 gives pw 2, and a pixel at column offset 9 sets 0x80 >>> 1 =
                    // 0x40 in the second byte of its row.
                    ret[idx + (x - x1) / 8] |= (0x80 >>> ((x - x1) % 8)) & 0xff;
                    empty = false;
                }
            }
        }
        if (empty) {
            return null;
        }
        return new CachedFont(0, 0, 0, gh, gw, gh, ret);
    }

    public static CachedFont extractGlyphBitmap(final int[] pix, final int w,
            final Rectangle rc, final int c)
    {
        return extractGlyphBitmap(pix, w, rc.x, rc.y, rc.x + rc.width, rc.y + rc.height, c);
    }

    /**
     * Lays the glyph bitmap over the image with its left edge gw columns left of rc.x and its top
     * at rc.y, scanning column by column. rc is both input and output: on return it holds x1, y1,
     * the number of fully matched columns as width, and the glyph height.
     */
    public static boolean matchGlyphAt(final FontGlyph glyph, final int gw,
            final int[] pix, final int w, final Rectangle rc, final int c)
    {
        int c1 = c & 0x00ffffff;
        byte[] bits = glyphBitmap(glyph);
        int byteWidth = (glyph.getWidth() - 1) / 8 + 1;
        final int x1 = rc.x - gw;
        final int x2 = x1 + glyph.getWidth();
        final int y1 = rc.y;
        final int y2 = rc.y + glyph.getHeight();
        // A glyph taller than the search rectangle cannot match.
        if (glyph.getHeight() > rc.height) {
            return false;
        }
        int missCount = 0;
        int rgw = -1;
        for (int x = x1; x < x2; x++) {
            for (int y = y1; y < y2; y++) {
                int row = y * w;
                int d = (bits[(y - y1) * byteWidth + (x - x1) / 8] & ((0x80 >>> ((x - x1) % 8)) & 0xff));
                if (d != 0) {
                    // A glyph pixel missing from the image ends the scan, which still succeeds if
                    // the columns already matched cover both the glyph width minus gw and
                    // rc.width. Example: width 10, gw 2 and a miss at column offset 8 give rgw 8,
                    // which passes the first test since 8 >= 8.
                    if ((pix[row + x] & 0x00ffffff) != c1) {
                        boolean ok = (rgw >= glyph.getWidth() - gw);
                        ok &= rgw >= rc.width;
                        rc.setBounds(x1, y1, rgw, y2 - y1);
                        return ok;
                    }
                }
                else if ((pix[row + x] & 0x00ffffff) == c1) {
                    // An image pixel of colour c where the glyph has none fails at once between
                    // rc.x + 1 and x2 - 2; in the columns outside that span up to 5 are tolerated.
                    // Example: rc.x 20, gw 2, width 10 scans 18 to 27, so stray pixels are allowed
                    // only at 18 to 20 and at 27.
                    if ((x > rc.x && x < x2 - 1) || (++missCount > 5)) {
                        return false;
                    }
                }
            }
            // Set only after a column passes completely, so rgw stays -1 if the first column
            // fails.
            rgw = x - x1 + 1;
        }
        // Every column matched, so rc takes the full glyph width.
        rc.setBounds(x1, y1, rgw, y2 - y1);
        return true;
    }

    /**
     * Same scan as matchGlyphAt, with wider tolerance. It allows up to 15 stray colour pixels,
     * treats the last two columns as edge, and ignores misses in the first column when gw is 1. A
     * glyph ending at or past column w-1 is rejected. Any array index out of range ends the scan
     * and returns false, with rc as far as it was updated.
     */
    public static boolean matchGlyphAtLenient(final FontGlyph glyph, final int gw,
            final int[] pix, final int w, final Rectangle rc, final int c)
    {
        try {
            int c1 = c & 0x00ffffff;
            byte[] bits = glyphBitmap(glyph);
            int byteWidth = (glyph.getWidth() - 1) / 8 + 1;
            final int x1 = rc.x - gw;
            final int x2 = x1 + glyph.getWidth();
            // Rejects a glyph that would start or end in the last column of a row or beyond,
            // before any pixel is read.
            if (x1 >= w - 1 || x2 >= w - 1)
                return false;
            final int y1 = rc.y;
            final int y2 = rc.y + glyph.getHeight();
            if (glyph.getHeight() > rc.height) {
                return false;
            }
            int missCount = 0;
            int rgw = -1;
            for (int x = x1; x < x2; x++) {
                for (int y = y1; y < y2; y++) {
                    int row = y * w;
                    int d = (bits[(y - y1) * byteWidth + (x - x1) / 8] & ((0x80 >>> ((x - x1) % 8)) & 0xff));
                    if (d != 0) {
                        if ((pix[row + x] & 0x00ffffff) != c1 && (gw != 1 || (x - x1) != 0)) {
                            boolean ok = (rgw >= glyph.getWidth() - gw);
                            ok &= rgw >= rc.width;
                            rc.setBounds(x1, y1, rgw, y2 - y1);
                            return ok;
                        }
                    }
                    else if ((pix[row + x] & 0x00ffffff) == c1) {
                        if ((x > rc.x && x < x2 - 2) || (++missCount > 15)) {
                            return false;
                        }
                    }
                }
                rgw = x - x1 + 1;
            }
            rc.setBounds(x1, y1, rgw, y2 - y1);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            return false;
        }
        return true;
    }

    /**
     * The hash string is decoded as Base64 into the bitmap on first use and stored back on the
     * glyph, so later calls reuse it; a glyph that already has bitmap data is returned without
     * decoding.
     */
    public static byte[] glyphBitmap(FontGlyph g)
    {
        byte[] bits = g.getBitmapData();
        if (bits == null) {
            bits = Base64Utils.decodeBase64(g.getHash());
            g.setBitmapData(bits);
        }
        return bits;
    }

    /**
     * Shrinks [x1, x2) by [y1, y2) to the tightest box holding every pixel of colour c, scanning
     * inward from each side and stopping at the first row or column that has one. Example: colour
     * pixels only in columns 3 to 5 and rows 2 to 4 give Rectangle(3, 2, 3, 3). With no such pixel
     * the result is a 0 by 0 box at (x1, y1).
     */
    public static Rectangle findGlyphBounds(final int[] pix, final int w, int x1, int y1, int x2, int y2, final int c)
    {
        int x3 = x1, y3 = y1;
        int x4 = x1, y4 = y1;
        for (int y = y1; y < y2; y++) {
            if (!isRowFreeOfColor(pix, w, y, x1, x2, c)) {
                y3 = y;
                break;
            }
        }
        for (int y = y2 - 1; y >= y1; y--) {
            if (!isRowFreeOfColor(pix, w, y, x1, x2, c)) {
                y4 = y + 1;
                break;
            }
        }
        for (int x = x1; x < x2; x++) {
            if (!isColumnFreeOfColor(pix, w, x, y1, y2, c)) {
                x3 = x;
                break;
            }
        }
        for (int x = x2 - 1; x >= x1; x--) {
            if (!isColumnFreeOfColor(pix, w, x, y1, y2, c)) {
                x4 = x + 1;
                break;
            }
        }
        return new Rectangle(x3, y3, x4 - x3, y4 - y3);
    }

    /**
     * Same inward scan as findGlyphBounds, but it stops at rows and columns holding any non-white
     * pixel rather than a pixel of colour c.
     */
    public static Rectangle findGlyphBoundsVertical(final int[] pix, final int w, final int x1, final int y1,
            final int x2, final int y2, final int c)
    {
        int x3 = x1, y3 = y1;
        int x4 = x1, y4 = y1;
        for (int y = y1; y < y2; y++) {
            if (!isRowAllWhite(pix, w, y, x1, x2, c)) {
                y3 = y;
                break;
            }
        }
        for (int y = y2 - 1; y >= y1; y--) {
            if (!isRowAllWhite(pix, w, y, x1, x2, c)) {
                y4 = y + 1;
                break;
            }
        }
        for (int x = x1; x < x2; x++) {
            if (!isColumnAllWhite(pix, w, x, y1, y2, c)) {
                x3 = x;
                break;
            }
        }
        for (int x = x2 - 1; x >= x1; x--) {
            if (!isColumnAllWhite(pix, w, x, y1, y2, c)) {
                x4 = x + 1;
                break;
            }
        }
        return new Rectangle(x3, y3, x4 - x3, y4 - y3);
    }

    public static Rectangle findGlyphBounds(final int[] pix, final int w, final Rectangle rc, final int c)
    {
        return findGlyphBounds(pix, w, rc.x, rc.y, rc.x + rc.width, rc.y + rc.height, c);
    }

    /**
     * Calling it forces class initialisation, which runs loadSymbols once.
     */
    public static void warmUp()
    {
    }

    /**
     * Whitespace never counts, since loadSymbols skips it.
     */
    public static boolean isSymbol(char ch)
    {
        Integer v = SYMBOL_SET.get(ch);
        return v != null;
    }

    /**
     * True when some pixel of colour c in column x within [y1, y2) has a colour-c pixel in the
     * column to its left at most one row away, that is, when the colour touches across the two
     * columns.
     */
    public static boolean containsColorLine(int[] pix, int w, int x, int y1, int y2, final int c)
    {
        int s = y1 * w + x;
        int c1 = c & 0x00ffffff;
        for (int y = y1; y < y2; y++) {
            if ((pix[s] & 0x00ffffff) == c1) {
                if (hasAdjacentColor(pix, w, y1, y2, x, y, c1))
                    return true;
            }
            s += w;
        }
        return false;
    }

    private static boolean hasAdjacentColor(int[] pix, int w, int y1, int y2, int x, int y, int c)
    {
        // Column 0 has no left neighbour.
        if (x == 0)
            return false;
        int s = y1 * w + x - 1;
        for (int y0 = y1; y0 < y2; y0++) {
            if ((pix[s] & 0x00ffffff) == c) {
                // Only rows inside [y1, y2) of column x - 1 are checked, so a neighbour just
                // outside the range does not count.
                if (Math.abs(y0 - y) <= 1)
                    return true;
            }
            s += w;
        }
        return false;
    }
    
    /**
     * Splits the region's columns into groups and hashes each group's colour-c pixels with
     * hashPointList. A group closes after 4 columns or at a column with no colour-c pixel, that
     * empty column included. Points are offsets from the first pixel found in the group, so moving
     * a group's shape does not change its hash.
     */
    public static List<Integer> glyphHashes(final int[] pix, final int w, final int x1, final int y1, final int x2,
            final int y2, final int c)
    {
        List<Integer> ret = new ArrayList<Integer>();
        List<Point> pts = new ArrayList<Point>();
        int cw = x2 - x1;
        int ch = y2 - y1;
        
        int fx = -1, fy = -1; // first vertical point
        int blocks = 0;
        int d = c & 0x00ffffff;
        for (int x = x1; x < x2; x++) {
            boolean empty = true;
            for (int y = y1; y < y2; y++) {
                int row = w * y;
                int c1 = pix[row + x] & 0x00ffffff;
                if (c1 == d) {
                    if (fx == -1) {
                        fx = x;
                        fy = y;
                    }
                    pts.add(new Point(x - fx, y - fy));
                    empty = false;
                }
            }

            blocks++;
            // An empty column that closes a group with no points adds 0, since hashPointList
            // returns 0 for an empty list. Example: 10 columns with no gaps give groups of 4, 4
            // and 2, so three hashes.
            if (empty || (blocks == 4)) {
                // hash the collected points on an empty column or every 4 columns
                int hash = OcrImageUtils.hashPointList(pts);
                ret.add(hash);
                pts.clear();
                blocks = 0;
                fx = -1;
                fy = -1;
            }
        }
        // Flushes a final group shorter than 4 columns.
        if (blocks > 0) {
            ret.add(OcrImageUtils.hashPointList(pts));
        }
        return ret;
    }
    
    /**
     * Same grouping and hashing as glyphHashes, but it reads set bits of a packed bitmap whose
     * rows are (gw - 1) / 8 + 1 bytes, over columns [xa, xb) and all gh rows.
     */
    public static List<Integer> hashBitmapColumns(byte[] bits, int gw, int gh, int xa, int xb)
    {
        List<Integer> ret = new ArrayList<Integer>();
        List<Point> pts = new ArrayList<Point>();
        
        int fx = -1, fy = -1; // first vertical point
        int blocks = 0;
        int byteWidth = (gw - 1) / 8 + 1;
        int ya = 0;             // top
        int yb = gh;            // bottom
        for (int x = xa; x < xb; x++) {
            boolean empty = true;
            for (int y = ya; y < yb; y++) {
                int row = byteWidth * (y - ya);
                // Column x is bit 7 - x % 8 of byte x / 8 in the row, the same
                // most-significant-first packing extractGlyphBitmap produces.
                int d = (bits[row + x / 8] & ((0x80 >>> (x % 8)) & 0xff));
                if (d != 0) {
                    if (fx == -1) {
                        fx = x;
                        fy = y;
                    }
                    pts.add(new Point(x - fx, y - fy));
                    empty = false;
                }
            }

            blocks++;
            if (empty || (blocks == 4)) {
                // hash the collected points on an empty column or every 4 columns
                int hash = OcrImageUtils.hashPointList(pts);
                ret.add(hash);
                pts.clear();
                blocks = 0;
                fx = -1;
                fy = -1;
            }
        }
        if (blocks > 0) {
            ret.add(OcrImageUtils.hashPointList(pts));
        }
        return ret;
    }
}

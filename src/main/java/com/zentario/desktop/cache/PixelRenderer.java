package com.zentario.desktop.cache;

import com.zentario.desktop.core.connection.session.BitmapConverter;
import com.zentario.desktop.io.DataReader;

import java.awt.Color;
import java.awt.Graphics;
import java.io.EOFException;
import java.io.IOException;

/**
 * Draws the pixel operations that RDP and VNC sessions record as RasterCommands. Each method reads
 * its operation's body from the reader, which stands just after the op, cache id and cache index
 * bytes, and draws onto the surface. Colours are 0xRRGGBB.
 */
public class PixelRenderer {
	private int[] palette;

	/**
	 * The colour table of the session, or null until one was drawn.
	 */
	public int[] getPalette() {
		return palette;
	}

	/**
	 * Inverts an area: int mask, short, x, y, w, h, then an int and three shorts that are skipped.
	 */
	public void drawRawRuns(Surface surface, DataReader in, int records) throws IOException {
		int mask = in.readInt();
		in.readShort();
		int x = in.readShort();
		int y = in.readShort();
		int w = in.readShort();
		int h = in.readShort();
		int[] pixels = read(surface, x, y, w, h);
		if (pixels != null) {
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] ^= mask;
			}
			surface.drawPixels(x, y, w, h, pixels, 0, w);
		}
	}

	/**
	 * XORs a pattern onto an area: int mask, short, x, y, w, h, then an int count and the pattern's
	 * pixels of 3 bytes each, row by row.
	 */
	public void drawRawRow(Surface surface, DataReader in, int records) throws IOException {
		in.readInt();
		in.readShort();
		int x = in.readShort();
		int y = in.readShort();
		int w = in.readShort();
		int h = in.readShort();
		int[] pattern = new int[checkLength(in, in.readInt(), 3)];
		for (int i = 0; i < pattern.length; i++) {
			pattern[i] = in.readMedium();
		}
		int[] pixels = read(surface, x, y, w, h);
		if (pixels != null && pattern.length >= pixels.length) {
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] ^= pattern[i];
			}
			surface.drawPixels(x, y, w, h, pixels, 0, w);
		}
	}

	/**
	 * Fills an area with an 8x8 brush: x, y, w, h, the brush offsets, an int length and as many
	 * bytes of brush rows, then the colours of the clear and of the set bits.
	 */
	public void drawRaw(Surface surface, DataReader in) throws IOException {
		int x = in.readShort();
		int y = in.readShort();
		int w = in.readShort();
		int h = in.readShort();
		int xOffset = in.readShort();
		int yOffset = in.readShort();
		byte[] rows = new byte[8];
		int len = checkLength(in, in.readInt(), 1);
		byte[] brush = new byte[len];
		in.readFully(brush);
		System.arraycopy(brush, 0, rows, 0, Math.min(len, 8));
		int bg = in.readInt();
		int fg = in.readInt();
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] pixels = new int[w * h];
		for (int row = 0; row < h; row++) {
			for (int col = 0; col < w; col++) {
				boolean set = (rows[(row + yOffset) % 8] & 1 << (col + xOffset) % 8) != 0;
				pixels[row * w + col] = set ? fg : bg;
			}
		}
		surface.drawPixels(x, y, w, h, pixels, 0, w);
	}

	/**
	 * A line: int colour, then the two end points.
	 */
	public void drawRleRows(Surface surface, DataReader in, int records, int opcode) throws IOException {
		int color = in.readInt();
		int x1 = in.readShort();
		int y1 = in.readShort();
		int x2 = in.readShort();
		int y2 = in.readShort();
		Graphics g = surface.getGraphics();
		g.setColor(new Color(color));
		g.drawLine(x1, y1, x2, y2);
		g.dispose();
	}

	/**
	 * A filled rectangle: int colour, x, y, w, h.
	 */
	public void drawBitmapRun(Surface surface, DataReader in) throws IOException {
		int color = in.readInt();
		int x = in.readShort();
		int y = in.readShort();
		int w = in.readShort();
		int h = in.readShort();
		surface.fillRect(x, y, w, h, color);
	}

	/**
	 * A bitmap: bits per pixel, x, y, the bitmap's width and height, the width and height drawn,
	 * an int length and the little-endian pixels, rows from the top.
	 */
	public void drawGlyphs(Surface surface, DataReader in, int records, int opcode) throws IOException {
		int bpp = in.read();
		int x = in.readShort();
		int y = in.readShort();
		int bw = in.readShort();
		int bh = in.readShort();
		int w = Math.min(in.readShort(), bw);
		int h = Math.min(in.readShort(), bh);
		int len = checkLength(in, in.readInt(), 1);
		byte[] data = new byte[len];
		in.readFully(data);
		int bytes = Math.max((bpp + 7) / 8, 1);
		if (bw <= 0 || bh <= 0 || len < bw * bh * bytes) {
			return;
		}
		int[] pixels = new int[bw * bh];
		for (int i = 0, p = 0; i < pixels.length; i++, p += bytes) {
			int v = 0;
			for (int b = 0; b < bytes; b++) {
				v |= (data[p + b] & 0xFF) << (8 * b);
			}
			pixels[i] = BitmapConverter.toRgb(v, bpp);
		}
		surface.drawPixels(x, y, w, h, pixels, 0, bw);
	}

	/**
	 * Saves (opcode 0) an area into the surface's pixel store at an offset, or restores it
	 * (opcode 1): int offset, x, y, w, h.
	 */
	public void drawLineRuns(Surface surface, DataReader in, int opcode) throws IOException {
		int offset = in.readInt();
		int x = in.readShort();
		int y = in.readShort();
		int w = in.readShort();
		int h = in.readShort();
		if (opcode == 0) {
			int[] pixels = read(surface, x, y, w, h);
			if (pixels != null) {
				surface.drawImageRow(offset, w, h, pixels);
			}
		} else if (w > 0 && h > 0) {
			surface.drawPixels(x, y, w, h, surface.readImageRow(offset, w, h), 0, w);
		}
	}

	/**
	 * A polyline: int colour, then records points.
	 */
	public void drawColorRuns(Surface surface, DataReader in, int records, int opcode) throws IOException {
		int color = in.readInt();
		int[] xs = new int[records];
		int[] ys = new int[records];
		for (int i = 0; i < records; i++) {
			xs[i] = in.readShort();
			ys[i] = in.readShort();
		}
		Graphics g = surface.getGraphics();
		g.setColor(new Color(color));
		g.drawPolyline(xs, ys, records);
		g.dispose();
	}

	/**
	 * Opcode 0 sets the colour table: a short count and 3 bytes per colour.
	 */
	public void drawVncCommand(Surface surface, DataReader in, int records, int opcode) throws IOException {
		if (opcode == 0) {
			int[] colors = new int[checkLength(in, in.readShort(), 3)];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = in.readMedium();
			}
			palette = colors;
		}
	}

	/**
	 * Draws the set bits of a cached glyph (one bit per pixel, rows padded to bytes) in fg at
	 * (x, y), inside the clip rectangle (right and bottom inclusive, as RDP bounds are).
	 */
	public void drawCachedGlyph(Surface surface, int flags, int x, int y, int w, int h, byte[] bits, int bg,
			int fg, int clipLeft, int clipRight, int clipBottom, int clipTop) {
		int stride = (w + 7) / 8;
		for (int row = 0; row < h; row++) {
			int py = y + row;
			if (py < clipTop || py > clipBottom || py < 0 || py >= surface.getHeight()) {
				continue;
			}
			for (int col = 0; col < w; col++) {
				int px = x + col;
				if (px < clipLeft || px > clipRight || px < 0 || px >= surface.getWidth()) {
					continue;
				}
				int index = row * stride + col / 8;
				if (index < bits.length && (bits[index] & (0x80 >>> (col % 8))) != 0) {
					surface.fillPixels(px, py, fg);
				}
			}
		}
	}

	private static int[] read(Surface surface, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0 || x < 0 || y < 0 || x + w > surface.getWidth() || y + h > surface.getHeight()) {
			return null;
		}
		return surface.readPixels(x, y, w, h, null, 0, w);
	}

	private static int checkLength(DataReader in, int count, int unit) throws IOException {
		if (count < 0 || (long) count * unit > in.available()) {
			throw new EOFException("length " + count + " exceeds remaining data");
		}
		return count;
	}
}

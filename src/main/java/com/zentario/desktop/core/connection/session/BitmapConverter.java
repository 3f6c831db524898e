package com.zentario.desktop.core.connection.session;

import com.zentario.desktop.cache2.IntArrayPool;
import com.zentario.desktop.connection.session.BitmapData;

/**
 * Turns the raw pixels of a cached bitmap into 0xRRGGBB ints, row by row from the top.
 */
public class BitmapConverter {

	private BitmapConverter() {
	}

	/**
	 * Pixels of 8 (grey), 15, 16, 24 or 32 bits, little endian unless the bitmap says otherwise.
	 * The bitmap's own depth wins over defaultDepth. The array comes from IntArrayPool.
	 */
	public static int[] toPixels(BitmapData data, int defaultDepth) {
		int bpp = data.getBitsPerPixel() > 0 ? data.getBitsPerPixel() : defaultDepth;
		int bytes = (bpp + 7) / 8;
		boolean bigEndian = data.getByteOrder() != 0;
		byte[] src = data.getData();
		int count = data.getWidth() * data.getHeight();
		int[] pixels = IntArrayPool.get(count);
		for (int i = 0, p = 0; i < count && p + bytes <= data.getDataLength(); i++, p += bytes) {
			int v = 0;
			for (int b = 0; b < bytes; b++) {
				int shift = bigEndian ? (bytes - 1 - b) * 8 : b * 8;
				v |= (src[p + b] & 0xFF) << shift;
			}
			pixels[i] = toRgb(v, bpp);
		}
		return pixels;
	}

	/**
	 * One pixel value of bpp bits as 0xRRGGBB.
	 */
	public static int toRgb(int v, int bpp) {
		switch (bpp) {
		case 8:
			return v * 0x010101;
		case 15:
			return expand(v >> 10 & 0x1F, 5) << 16 | expand(v >> 5 & 0x1F, 5) << 8 | expand(v & 0x1F, 5);
		case 16:
			return expand(v >> 11 & 0x1F, 5) << 16 | expand(v >> 5 & 0x3F, 6) << 8 | expand(v & 0x1F, 5);
		default:
			return v & 0xFFFFFF;
		}
	}

	private static int expand(int v, int bits) {
		return (v << (8 - bits)) | (v >> (2 * bits - 8));
	}
}

package com.zentario.desktop.bitmap.rle;

import com.zentario.desktop.codec.ColorDepthValidator;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.IndexedLookup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RLE bitmap decompression: reads run-length coded orders and
 * rebuilds the pixel array, which is stored bottom row first.
 */
public class RleDecoder extends TlvCodec {

	/** Class-level logger */
	private static final Logger log = LoggerFactory.getLogger(RleDecoder.class);
	static int fiveBitMask = 0x1f;
	static int fourBitMask = 0xf;
	/** Fixed pixel mask used by code 249 */
	static int lowBitsMask = 0x3;
	/** Fixed pixel mask used by code 250 */
	static int alternateBitsMask = 0x5;

	/**
	 * Return zero
	 * 
	 * @return zero
	 */
	public int zeroValue() {
		return 0;
	}

	/**
	 * Return the maximum pixel value for the given color depth
	 * 
	 * @param bpp
	 *            the bits-per-pixel color depth
	 * @return the maximum pixel value for that depth, or -1 for an unknown depth
	 */
	public int maxValueForDepth(int bpp) {
		if (bpp == 8)
			return 0xff;
		if (bpp == 15)
			return 0x7fff;
		if (bpp == 16)
			return 0xffff;
		if (bpp == 24)
			return 0xffffff;
		if (bpp == 32)
			return 0xffffffff;
		log.warn("Bad depth(" + bpp + ")");
		return -1;
	}

	/**
	 * Read a raw pixel value of the given width from the byte array
	 * 
	 * @param data
	 *            the raw bytes containing pixel data
	 * @param cursor
	 *            the current read position
	 * @param width
	 *            the byte width of the pixel value to read
	 * @return the decoded pixel value as an integer
	 */
	public int readValue(byte[] data, Counter cursor, int width) {
		return readIntSized(data, cursor, true, width);
	}

	/**
	 * Map a raw order byte to its RLE code: special codes are kept,
	 * the others are reduced to their upper three or four bits
	 * 
	 * @param idx
	 *            the raw order byte
	 * @return the RLE code
	 */
	public int normalizeCode(int idx) {
		switch (idx) {
		case 0xf0:
		case 0xf1:
		case 0xf2:
		case 0xf3:
		case 0xf4:
		case 0xf6:
		case 0xf7:
		case 0xf8:
		case 0xf9:
		case 0xfa:
		case 0xfd:
		case 0xfe:
			return idx;
		default:
			int dt = idx >> 5;
			switch (dt) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
				return dt;
			default:
				return idx >> 4;
			}
		}
	}

	/**
	 * Return true for codes whose run length is held in the low
	 * five bits, with 32 added to an extra byte when they are zero
	 * 
	 * @param idx
	 *            the RLE code
	 * @return true for codes 0, 1, 3 and 4
	 */
	public boolean isRawCode(int idx) {
		return idx == 0 || idx == 1 || idx == 3 || idx == 4;
	}

	/**
	 * Return true for codes whose run length is held in the low
	 * four bits, with 16 added to an extra byte when they are zero
	 * 
	 * @param idx
	 *            the RLE code
	 * @return true for codes 12 and 14
	 */
	public boolean isDeltaCode(int idx) {
		return idx == 14 || idx == 12;
	}

	/**
	 * Return true for codes followed by a two-byte run length
	 * 
	 * @param idx
	 *            the RLE code
	 * @return true for codes 240 to 244, 246, 247 and 248
	 */
	public boolean isFillCode(int idx) {
		return idx == 240 || idx == 241 || idx == 246 || idx == 248 || idx == 243 || idx == 242 || idx == 247 || idx == 244;
	}

	/**
	 * Read a run length from the low five bits, multiplied by 8,
	 * or from the next byte plus one when those bits are zero
	 * 
	 * @param data
	 *            the raw bytes containing pixel data
	 * @param cursor
	 *            the current read position
	 * @return the run length for this RLE code
	 */
	public int readPixelCount(byte[] data, Counter cursor) {
		int readable = readByteValue(data, cursor);
		int size = readable & fiveBitMask;
		if (size == 0) {
			size = readByteValue(data, cursor) + 1;
		} else {
			size = (size * 8);
		}
		return size;
	}

	/**
	 * Read a run length from the low four bits, multiplied by 8,
	 * or from the next byte plus one when those bits are zero
	 * 
	 * @param data
	 *            the raw bytes containing pixel data
	 * @param cursor
	 *            the current read position
	 * @return the run length extracted from the next byte
	 */
	public int readRunCount(byte[] data, Counter cursor) {
		int readable = readByteValue(data, cursor);
		int size = readable & fourBitMask;
		if (size == 0) {
			size = readByteValue(data, cursor) + 1;
		} else {
			size = (size * 8);
		}
		return size;
	}

	/**
	 * Read a run length from the low five bits, or from the next
	 * byte plus 32 when those bits are zero
	 * 
	 * @param data
	 *            the raw bytes containing pixel data
	 * @param cursor
	 *            the current read position
	 * @return the run length
	 */
	public int readLongCount(byte[] data, Counter cursor) {
		int readable = readByteValue(data, cursor);
		int size = readable & fiveBitMask;
		if (size == 0) {
			size = readByteValue(data, cursor) + 32;
		}
		return size;
	}

	/**
	 * Read a run length from the low four bits, or from the next
	 * byte plus 16 when those bits are zero
	 * 
	 * @param data
	 *            the raw bytes containing pixel data
	 * @param cursor
	 *            the current read position
	 * @return the run length
	 */
	public int readShortCount(byte[] data, Counter cursor) {
		int readable = readByteValue(data, cursor);
		int size = readable & fourBitMask;
		if (size == 0) {
			size = readByteValue(data, cursor) + 16;
		}
		return size;
	}

	/**
	 * Skip the order byte and read a two-byte little-endian integer
	 * 
	 * @param data
	 *            the raw bytes containing pixel data
	 * @param cursor
	 *            the current read position
	 * @return the 16-bit integer from the next two bytes
	 */
	public int readWord(byte[] data, Counter cursor) {
		cursor.getAndIncrement();
		return (readByteValue(data, cursor) | (readByteValue(data, cursor) << 8));
	}

	/**
	 * Read the run length of the given code, choosing the
	 * matching extraction routine
	 * 
	 * @param idx
	 *            the RLE code
	 * @param data
	 *            the raw bytes containing pixel data
	 * @param cursor
	 *            the current read position
	 * @return the run length, or 0 for other codes
	 */
	public int readOperand(int idx, byte[] data, Counter cursor) {
		int size = 0;
		if (idx == 2) {
			size = readPixelCount(data, cursor);
		} else if (idx == 13) {
			size = readRunCount(data, cursor);
		} else if (isRawCode(idx)) {
			size = readLongCount(data, cursor);
		} else if (isDeltaCode(idx)) {
			size = readShortCount(data, cursor);
		} else if (isFillCode(idx)) {
			size = readWord(data, cursor);
		}
		return size;
	}

	/**
	 * Copy pixels from the previous row, XOR-ing those whose mask bit
	 * is set with the colour value, advancing the write offset
	 * 
	 * @param pixels
	 *            the pixel array being decompressed
	 * @param index
	 *            the current write offset into the pixel array
	 * @param width
	 *            the width of a single scan line in pixels
	 * @param mask
	 *            one bit per pixel, lowest bit first
	 * @param foreground
	 *            the colour value to XOR against
	 * @param size
	 *            the number of pixels to process, at most 8
	 * @param idx
	 *            the code that triggered this call (unused)
	 * @return the updated write offset after the run
	 */
	public int copyRowXor(int[] pixels, int index, int width, int mask, int foreground, int size, int idx) {
		int bitPos = 0, bit = 1;
		while (size > 0 && bit <= 0x80 && index < pixels.length) {
			int expectedValue = pixels[index - width];
			if ((mask & bit) != 0) {
				pixels[index++] = expectedValue ^ foreground;
			} else {
				pixels[index++] = expectedValue;
			}
			size--;
			bit = (bit << 1);
		}
		return index;
	}

	/**
	 * Fill each pixel position with the foreground colour or
	 * background colour according to the mask bits, advancing
	 * the write offset
	 * 
	 * @param pixels
	 *            the pixel array being decompressed
	 * @param index
	 *            the current write offset into the pixel array
	 * @param mask
	 *            one bit per pixel, set for foreground, lowest bit first
	 * @param foreground
	 *            the colour value placed at mask bit positions
	 * @param size
	 *            the number of pixels to fill, at most 8
	 * @param idx
	 *            the code that triggered this call (unused)
	 * @param background
	 *            the background colour value used for unmasked positions
	 * @return the updated write offset after the fill
	 */
	public int fillRow(int[] pixels, int index, int mask, int foreground, int size, int idx, int background) {
		int bit = 1;
		while (size > 0 && bit <= 0x80 && index < pixels.length) {
			if ((mask & bit) != 0) {
				pixels[index++] = foreground;
			} else {
				pixels[index++] = background;
			}
			size--;
			bit = (bit << 1);
		}
		return index;
	}

	/**
	 * Decode a bitmap from its RLE-compressed form.
	 */
	public int[] decodePixels(byte[] data, int w, int h, int bpp) {
		if (w < 0 || h < 0 || (long) w * h > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("Bad bitmap size(" + w + "x" + h + ")");
		}
		int[] pixels = new int[w * h];
		int depth = ColorDepthValidator.bytesPerPixel(bpp);
		int index = 0;
		Counter cursor = newCursor();
		IndexedLookup pool = ColorDepthValidator.createLookup(bpp);
		// set after a background run: the next background run starts with a foreground pixel
		int firstPixel = 0;
		int zero = 0;
		// current foreground colour
		int prevIndex = -1;
		int ff = -1;
		int isfirstLine = 1, code = 0, size = 0, idx = 0;
		int value = 0, a = 0, b = 0;
		while (index < pixels.length) {
			if (isfirstLine != 0 && index >= w) {
				isfirstLine = 0;
				firstPixel = 0;
			}
			idx = normalizeCode(byteToInt(data[cursor.get()]));
			if (idx == 0 || idx == 240) {
				size = readOperand(idx, data, cursor);
				if (isfirstLine != 0) {
					if (firstPixel != 0) {
						pixels[index++] = prevIndex;
						size--;
					}
					while (size > 0 && index < pixels.length) {
						pixels[index++] = zero;
						size--;
					}
				} else {
					if (firstPixel != 0) {
						pixels[index] = (pixels[index - w] ^ prevIndex);
						index++;
						size--;
					}
					while (size > 0 && index < pixels.length) {
						pixels[index] = pixels[index - w];
						index++;
						size--;
					}
				}
				firstPixel = 1;
				continue;
			}
			firstPixel = 0;
			if (idx == 1 || idx == 241 || idx == 12 || idx == 246) {
				size = readOperand(idx, data, cursor);
				if (idx == 12 || idx == 246) {
					prevIndex = pool.getFirst(readValue(data, cursor, depth));
				}
				while (size > 0 && index < pixels.length) {
					if (isfirstLine != 0) {
						pixels[index++] = prevIndex;
					} else {
						pixels[index] = (pixels[index - w] ^ prevIndex);
						index++;
					}
					size--;
				}
				continue;
			}
			if (idx == 14 || idx == 248) {
				size = readOperand(idx, data, cursor);
				a = pool.getFirst(readValue(data, cursor, depth));
				b = pool.getFirst(readValue(data, cursor, depth));
				while (size > 0 && index < pixels.length) {
					pixels[index++] = a;
					if (index < pixels.length) {
						pixels[index++] = b;
					}
					size--;
				}
				continue;
			}
			if (idx == 3 || idx == 243) {
				size = readOperand(idx, data, cursor);
				value = pool.getFirst(readValue(data, cursor, depth));
				while (size > 0 && index < pixels.length) {
					pixels[index++] = value;
					size--;
				}
				continue;
			}
			if (idx == 2 || idx == 242 || idx == 13 || idx == 247) {
				size = readOperand(idx, data, cursor);
				if (idx == 13 || idx == 247) {
					value = pool.getFirst(readValue(data, cursor, depth));
					prevIndex = value;
				}
				int opt;
				while (size > 8) {
					opt = readByteValue(data, cursor);
					if (isfirstLine != 0) {
						index = fillRow(pixels, index, opt, prevIndex, 8, idx, zero);
					} else {
						index = copyRowXor(pixels, index, w, opt, prevIndex, 8, idx);
					}
					size -= 8;
				}
				if (size > 0) {
					opt = readByteValue(data, cursor);
					if (isfirstLine != 0) {
						index = fillRow(pixels, index, opt, prevIndex, size, idx, zero);
					} else {
						index = copyRowXor(pixels, index, w, opt, prevIndex, size, idx);
					}
				}
				continue;
			}
			if (idx == 4 || idx == 244) {
				size = readOperand(idx, data, cursor);
				while (size > 0 && index < pixels.length) {
					pixels[index++] = pool.getFirst(readValue(data, cursor, depth));
					size--;
				}
				continue;
			}
			if (idx == 249) {
				if (isfirstLine != 0) {
					index = fillRow(pixels, index, lowBitsMask, prevIndex, 8, idx, zero);
					cursor.add(1);
				} else {
					index = copyRowXor(pixels, index, w, lowBitsMask, prevIndex, 8, idx);
					cursor.add(1);
				}
				continue;
			}
			if (idx == 250) {
				if (isfirstLine != 0) {
					index = fillRow(pixels, index, alternateBitsMask, prevIndex, 8, idx, zero);
					cursor.add(1);
				} else {
					index = copyRowXor(pixels, index, w, alternateBitsMask, prevIndex, 8, idx);
					cursor.add(1);
				}
				continue;
			}
			if (idx == 253) {
				pixels[index++] = ff;
				cursor.add(1);
				continue;
			}
			pixels[index++] = zero;
			cursor.add(1);
		}
		// flip pixels vertically
		int[] newpixels = new int[pixels.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				newpixels[(y * w) + x] = pixels[((h - 1 - y) * w) + x];
			}
		}
		// end flip
		return newpixels;
	}
}

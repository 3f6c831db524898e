package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.secondary;

import com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list.PaintedBitmap;
import com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list.SingleItemBlock;
import com.zentario.desktop.bitmap.rle.RleDecoder;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.Bounds;

/**
 * Cache Bitmap secondary orders: revision 1 (types 0 raw, 2 compressed), revision 2 (4 raw,
 * 5 compressed) and revision 3 (8). The bitmap is decoded to pixels for MemBlt.
 */
public class CacheBitmapOrder extends SingleItemBlock implements Bounds, PaintedBitmap {

	final int orderType;
	int cacheId, cacheIndex, width, height, bpp;
	int[] pixels;
	BitmapData bitmap;

	public CacheBitmapOrder(RdpSession session, int orderType) {
		super(session);
		this.orderType = orderType;
	}

	@Override
	public void decode(byte[] b, Counter c) {
		int extra = getItem().getExtraFlags();
		boolean compressed = orderType == 2 || orderType == 5;
		byte[] data;
		if (orderType == 0 || orderType == 2) {
			cacheId = readByteValue(b, c);
			c.add(1);
			width = readByteValue(b, c);
			height = readByteValue(b, c);
			bpp = readByteValue(b, c);
			int length = readShort(b, c, true);
			cacheIndex = readShort(b, c, true);
			// an 8-byte compression header precedes the data unless extra flag 0x400 is set
			if (compressed && (extra & 0x400) == 0) {
				c.add(8);
				length -= 8;
			}
			data = readBytes(b, c, length);
		} else if (orderType == 4 || orderType == 5) {
			cacheId = extra & 7;
			int flags = (extra & 0xFF80) >> 7;
			bpp = depthOf((extra & 0x78) >> 3);
			if ((flags & 2) != 0) {
				c.add(8);
			}
			width = readEncoded(b, c, false);
			height = (flags & 1) != 0 ? width : readEncoded(b, c, false);
			int length = readEncoded(b, c, true);
			cacheIndex = readEncoded(b, c, false);
			if (compressed && (flags & 8) == 0) {
				c.add(8);
				length -= 8;
			}
			data = readBytes(b, c, length);
		} else {
			cacheId = extra & 3;
			cacheIndex = readShort(b, c, true);
			c.add(8);
			bpp = readByteValue(b, c);
			c.add(2);
			compressed = readByteValue(b, c) != 0;
			width = readShort(b, c, true);
			height = readShort(b, c, true);
			data = readBytes(b, c, readInt(b, c, true));
		}
		pixels = compressed ? new RleDecoder().decodePixels(data, width, height, bpp) : toPixels(data, width, height, bpp);
		// the cached bitmap goes to the recorder and the player as raw 24-bit pixels, top row first
		byte[] raw = new byte[pixels.length * 3];
		for (int i = 0; i < pixels.length; i++) {
			raw[3 * i] = (byte) pixels[i];
			raw[3 * i + 1] = (byte) (pixels[i] >> 8);
			raw[3 * i + 2] = (byte) (pixels[i] >> 16);
		}
		bitmap = new BitmapData(raw, raw.length, width, height, 0, 0, 0, 24);
	}

	static int depthOf(int code) {
		return code == 3 ? 8 : code == 4 ? 16 : code == 5 ? 24 : code == 6 ? 32 : 8;
	}

	// two-byte (15 bits) or four-byte (30 bits) variable-length unsigned value
	int readEncoded(byte[] b, Counter c, boolean wide) {
		int first = readByteValue(b, c);
		if (!wide) {
			return (first & 0x80) != 0 ? ((first & 0x7F) << 8) | readByteValue(b, c) : first;
		}
		int value = first & 0x3F;
		for (int i = first >> 6; i > 0; i--) {
			value = (value << 8) | readByteValue(b, c);
		}
		return value;
	}

	// uncompressed bitmaps are stored bottom-up, each row padded to 4 bytes
	static int[] toPixels(byte[] data, int w, int h, int bpp) {
		int depth = (bpp + 7) / 8;
		int stride = (w * depth + 3) & ~3;
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			int row = (h - 1 - y) * stride;
			for (int x = 0; x < w; x++) {
				int p = row + x * depth;
				if (p + depth > data.length) {
					continue;
				}
				int v;
				if (depth == 1) {
					v = data[p] & 0xFF;
				} else if (depth == 2) {
					int s = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8;
					v = bpp == 15 ? ((s & 0x7C00) << 9 | (s & 0x3E0) << 6 | (s & 0x1F) << 3)
							: ((s & 0xF800) << 8 | (s & 0x7E0) << 5 | (s & 0x1F) << 3);
				} else {
					v = (data[p + 2] & 0xFF) << 16 | (data[p + 1] & 0xFF) << 8 | (data[p] & 0xFF);
				}
				out[y * w + x] = v;
			}
		}
		return out;
	}

	@Override public int getCacheId() { return cacheId; }
	@Override public int getCacheIndex() { return cacheIndex; }
	@Override public int getWidth() { return width; }
	@Override public int getHeight() { return height; }
	@Override public BitmapData getBitmap() { return bitmap; }
	@Override public int[] getPixels() { return pixels; }
	@Override public int getSourceX() { return cacheId; }
	@Override public int getSourceY() { return cacheIndex; }
	@Override public int getStride() { return width; }
}

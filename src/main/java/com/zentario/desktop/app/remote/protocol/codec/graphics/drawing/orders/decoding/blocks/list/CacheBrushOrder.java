package com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.Bounds;

/**
 * Cache Brush secondary order (type 7): an 8x8 brush, 1 bpp (one byte a row, bottom-up) or
 * uncompressed colour indices, kept as pixels for Mem3Blt and PatBlt.
 */
public class CacheBrushOrder extends SingleItemBlock implements Bounds, PaintedBitmap {

	int cacheIndex, bpp, width, height, style;
	int[] pixels;

	public CacheBrushOrder(RdpSession session) {
		super(session);
	}

	@Override
	public void decode(byte[] b, Counter c) {
		cacheIndex = readByteValue(b, c);
		bpp = readByteValue(b, c);
		width = readByteValue(b, c);
		height = readByteValue(b, c);
		style = readByteValue(b, c);
		byte[] data = readBytes(b, c, readByteValue(b, c));
		pixels = new int[width * height];
		int depth = data.length / Math.max(1, width * height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int row = height - 1 - y;
				int v;
				if (depth == 0) {
					v = row < data.length ? (data[row] >> (7 - x % 8)) & 1 : 0;
				} else {
					int p = (row * width + x) * depth;
					v = data[p] & 0xFF;
				}
				pixels[y * width + x] = v;
			}
		}
	}

	// brushes live in one cache, keyed by index alone
	@Override public int getCacheId() { return 0; }
	@Override public int getCacheIndex() { return cacheIndex; }
	@Override public int getWidth() { return width; }
	@Override public int getHeight() { return height; }
	@Override public BitmapData getBitmap() { return null; }
	@Override public int[] getPixels() { return pixels; }
	@Override public int getSourceX() { return 0; }
	@Override public int getSourceY() { return cacheIndex; }
	@Override public int getStride() { return width; }
}

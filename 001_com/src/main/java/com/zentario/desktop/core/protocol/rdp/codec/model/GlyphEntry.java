package com.zentario.desktop.core.protocol.rdp.codec.model;

import com.zentario.desktop.protocol.contracts.Bounds;

/**
 * One glyph of a Cache Glyph order: where it is cached, its origin, size and 1-bpp mask.
 */
public class GlyphEntry implements Bounds {
	private final int cacheId, cacheIndex, x, y, width, height;
	private final byte[] data;

	public GlyphEntry(int cacheId, int cacheIndex, int x, int y, int width, int height, byte[] data) {
		this.cacheId = cacheId;
		this.cacheIndex = cacheIndex;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.data = data;
	}

	public int getCacheId() { return cacheId; }
	public int getCacheIndex() { return cacheIndex; }
	public int getX() { return x; }
	public int getY() { return y; }
	@Override public int getWidth() { return width; }
	@Override public int getHeight() { return height; }
	public byte[] getData() { return data; }
}

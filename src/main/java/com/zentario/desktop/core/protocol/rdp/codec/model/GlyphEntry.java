package com.zentario.desktop.core.protocol.rdp.codec.model;

import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.protocol.contracts.Bounds;
import com.zentario.desktop.protocol.contracts.StreamHeader;

/**
 * One glyph of a Cache Glyph order: where it is cached, its origin, size and 1-bpp mask.
 */
public class GlyphEntry implements Bounds, StreamHeader {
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

	@Override public int getCacheId() { return cacheId; }
	@Override public int getCacheIndex() { return cacheIndex; }
	public int getX() { return x; }
	public int getY() { return y; }
	@Override public int getWidth() { return width; }
	@Override public int getHeight() { return height; }
	public byte[] getData() { return data; }
	// as the renderer reads a cached glyph: origin offsets, size and mask
	@Override public int getVersion() { return x; }
	@Override public int getFlags() { return y; }
	@Override public int getCount() { return width; }
	@Override public int getLength() { return height; }
	@Override public byte[] getHeaderBytes() { return data; }
	@Override public CachedFont getOptions() { return getDescriptor(); }
	public CachedFont getDescriptor() { return new CachedFont(cacheId, cacheIndex, x, y, width, height, data); }
}

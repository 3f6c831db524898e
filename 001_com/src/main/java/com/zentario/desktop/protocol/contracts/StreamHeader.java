package com.zentario.desktop.protocol.contracts;

/**
 * A cached glyph: cache index, origin offsets, size in pixels and its 1-bpp bitmap.
 */
public interface StreamHeader {
	int getWidth();

	int getHeight();

	int getVersion();

	int getFlags();

	int getCount();

	int getLength();

	byte[] getHeaderBytes();

	// The implementers read the cache index first and return it as getWidth.
	default int getCacheIndex() {
		return getWidth();
	}
}

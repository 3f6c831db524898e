package com.zentario.desktop.protocol.contracts;

import com.zentario.desktop.connection.session.CachedFont;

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

	// the glyph as the font cache keeps it
	CachedFont getOptions();

	// The implementers read the cache index first and return it as getWidth.
	default int getCacheIndex() {
		return getWidth();
	}
}

package com.zentario.desktop.protocol.contracts;

/**
 * Something with a width and a height, such as a cache entry that the session looks up.
 */
public interface Bounds {

	int getWidth();

	int getHeight();

	// The cache key: the implementers hold the cache id as getWidth and the index as getHeight.
	default int getCacheId() {
		return getWidth();
	}

	default int getCacheIndex() {
		return getHeight();
	}
}

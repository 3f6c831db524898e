package com.zentario.desktop.protocol.contracts;

/**
 * Something with a width and a height, such as a cache entry that the session looks up.
 */
public interface Bounds {

	int getWidth();

	int getHeight();
}

package com.zentario.desktop.util;

/**
 * Store of int pixels addressed by int position.
 */
public interface IntArrayCache {
    void read(int[] target, int targetOffset, int srcPos, int len);

    void write(int[] img, int arrayOffset, int dstPos, int len);

    /** Drops the stored values; the cache stays usable. */
    void clear();

    void close();
}

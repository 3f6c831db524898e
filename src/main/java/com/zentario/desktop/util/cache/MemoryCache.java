package com.zentario.desktop.util.cache;

import com.zentario.desktop.util.IntArrayCache;

/**
 * In-memory cache with a fixed 1280 * 720 int capacity. A position plus length beyond that throws
 * from System.arraycopy.
 */
public class MemoryCache implements IntArrayCache {

    private static int[] EMPTY = new int[0];
    private int[] data;
    private volatile boolean closed = false;

    public MemoryCache() {
        data = new int[1280 * 720];
    }

    @Override
    public void read(int[] target, int targetOffset, int srcPos, int len) {
        if (!closed) {
            System.arraycopy(data, srcPos, target, targetOffset, len);
        }
    }

    @Override
    public void write(int[] img, int arrayOffset, int dstPos, int len) {
        if (!closed) {
            System.arraycopy(img, arrayOffset, data, dstPos, len);
        }
    }

    @Override
    public void clear() {
        if (!closed) {
            java.util.Arrays.fill(data, 0);
        }
    }

    @Override
    public void close() {
        this.closed = true;
        // Releases the buffer. Because closed is set, later calls are ignored rather than hitting
        // the empty array.
        this.data = EMPTY;
    }
}

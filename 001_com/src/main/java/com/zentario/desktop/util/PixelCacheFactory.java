package com.zentario.desktop.util;

import com.zentario.desktop.util.cache.MemoryCache;

/**
 * Hands out a new pixel store for each surface or renderer.
 */
public class PixelCacheFactory {
    private PixelCacheFactory() {
    }

    public static IntArrayCache create() {
        return new MemoryCache();
    }

    public static IntArrayCache getCache() {
        return create();
    }
}

package com.zentario.desktop.util;

import com.zentario.desktop.util.cache.FileCache;
import com.zentario.desktop.util.cache.MemoryCache;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Hands out pixel stores: getCache a fixed screen-sized one in memory (1280 * 720 ints), create an
 * unbounded one in a temporary file, as the RDP bitmap cache addresses pixels by any int index.
 */
public class PixelCacheFactory {
    private PixelCacheFactory() {
    }

    public static IntArrayCache create() {
        try {
            return new FileCache();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static IntArrayCache getCache() {
        return new MemoryCache();
    }
}

package com.zentario.desktop.util.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.zentario.desktop.util.IntArrayCache;
import com.zentario.desktop.util.PixelCacheFactory;

import org.junit.jupiter.api.Test;

class PixelCacheTest {

    @Test
    void neighbouringRunsKeepTheirPixels() {
        for (IntArrayCache cache : new IntArrayCache[] {PixelCacheFactory.create(), PixelCacheFactory.getCache()}) {
            cache.write(new int[] {9, 0x11223344, -2}, 1, 0, 2);
            cache.write(new int[] {5, 6}, 0, 2, 2);
            int[] read = new int[4];
            cache.read(read, 0, 0, 4);
            assertArrayEquals(new int[] {0x11223344, -2, 5, 6}, read);
            cache.clear();
            cache.read(read, 0, 0, 4);
            assertArrayEquals(new int[4], read);
            cache.close();
        }
    }
}

package com.zentario.desktop.cache2;

import com.zentario.desktop.quantize.IndexedPalette;
import com.zentario.desktop.util.StackList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调色板对象池分配器
 */
public class CloudPaletteAllocator extends AllocatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(CloudPaletteAllocator.class);
    private static Map<Integer, CloudPalettePool> pools = new HashMap<>();


    public static IndexedPalette get(final int type, final int maxColors) {
        CloudPalettePool pool;
        // 类型的高16位与颜色数拼成池的键
        final int key = type & 0xffff0000 | maxColors;
        synchronized (pools) {
            pool = pools.get(key);
            if (pool == null) {
                // The pool keeps the full type of the first caller for its key and builds all new
                // palettes with it.
                pool = new CloudPalettePool(type, maxColors);
                pools.put(key, pool);
            }
        }
        return pool.obtain();
    }

    public static void release(final IndexedPalette palette) {
        final int key = palette.getType() & 0xffff0000
                | palette.getCapacity();
        CloudPalettePool pool;
        synchronized (pools) {
            pool = pools.get(key);
            if (pool == null) {
                pool = new CloudPalettePool(palette.getType(), palette.getCapacity());
                pools.put(key, pool);
            }
        }
        pool.recycle(palette);
    }

    public static void cleanup() {
        try {
            int i = 0;
            final Collection<? extends CachePool> pools = poolsSnapshot();
            if (pools != null) {
                for (final CachePool pool : pools) {
                    if (pool != null) {
                        pool.clean();
                        i += pool.size();
                    }
                }
            }
            if (i == 0) {
                // Runs whenever every pool is empty after cleaning, including when no pool exists
                // yet.
                IndexedPalette.warmUp();
            }
        } catch (final Throwable t) {
            LOG.error("cleanup cloud palette allocator failed", t);
        }
    }

    protected static Collection<? extends CachePool> poolsSnapshot() {
        final ArrayList<CloudPalettePool> list;
        synchronized (pools) {
            list = new ArrayList<>(pools.values());
        }
        return list;
    }

    private static class CloudPalettePool extends CachePool {
        StackList<IndexedPalette> palettes;
        int depth;
        int maxColors;

        CloudPalettePool(int depth, int maxColors) {
            super("CloudPalette_" + depth + "_" + maxColors);
            palettes = new StackList<>();
            this.depth = depth;
            this.maxColors = maxColors;
            // Example: 256 colors gives 1024000 / 3072 = 333. No reset() runs here, so minCache
            // and lastClean start at 0 until the first clean.
            this.maxCache = 1000 * 1024 / (2 * 1024 + this.maxColors * 4);
        }

        IndexedPalette obtain() {
            IndexedPalette v = pollPalette();
            if (v != null) return v;
            else {
                return new IndexedPalette(depth, maxColors);
            }
        }

        @Nullable
        private synchronized IndexedPalette pollPalette() {
            lastAccess = System.currentTimeMillis();
            outstanding++;
            getCount++;
            if (palettes.size() > 0) {
                IndexedPalette e = palettes.remove(palettes.size() - 1);
                minCache = Math.min(minCache, palettes.size());
                return e;
            } else {
                minCache = 0;
                return null;
            }
        }

        void recycle(IndexedPalette palette) {
            // Cleared outside the pool lock, before it is stored.
            palette.clear();
            store(palette);
        }

        private synchronized void store(IndexedPalette palette) {
            lastAccess = System.currentTimeMillis();
            // A palette whose capacity differs from this pool's throws, and outstanding is left
            // unchanged.
            if (palette.getCapacity() != maxColors) {
                throw new IllegalArgumentException("CloudPalette.getMaxColors() len invalid, expected: " + maxColors
                        + ", actual: " + palette.getCapacity());
            }
            // There is no upper bound on stored palettes; only clean() shrinks the pool.
            palettes.add(palette);
            outstanding--;
            putCount++;
        }


        @Override
        protected int size() {
            return palettes.size();
        }

        @Override
        protected synchronized int trim(final int fromIndex) {
            if (fromIndex < 0 || fromIndex >= this.palettes.size()) return 0;
            final int size0 = this.palettes.size();
            this.palettes.removeRange(fromIndex, this.palettes.size());
            return size0 - this.palettes.size();
        }
    }
}

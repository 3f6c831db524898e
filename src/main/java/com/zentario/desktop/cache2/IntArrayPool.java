/*
 * Pools int arrays in fixed size classes so callers can reuse buffers instead of allocating new
 * ones. get rounds a requested length up to the first size class that fits and takes an array from
 * that class's bucket. release returns an array to the bucket for its length, and clear asks every
 * bucket created so far to clean itself. Buckets are created lazily under a lock on the shared
 * bucket array and keep their free arrays last-in first-out. Lengths above the largest class
 * bypass pooling entirely.
 */
package com.zentario.desktop.cache2;

import com.zentario.desktop.util.StackList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntArrayPool extends AllocatorBase {
    private static final Logger logger = LoggerFactory.getLogger(IntArrayPool.class);

    /**
     * Size classes in ascending order; poolFor scans them in order, so the list must stay sorted
     * for the smallest fitting class to be chosen.
     */
    private static int[] SIZES = {32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 49152, 65536, 786432, 1024000, 1440000, 2073600};

    private static IntArrayBucket[] pools = new IntArrayBucket[SIZES.length];

    /**
     * The returned array may be longer than len: get(100) yields a 128-element array from the 128
     * bucket. Only lengths above 2073600 get an exact new int[len].
     */
    public static int[] get(int len) {
        IntArrayBucket pool = poolFor(len);

        if (pool != null) {
            return pool.take();
        }

        return new int[len];
    }

    public static void release(int[] data) {
        IntArrayBucket pool = poolFor(data.length);

        // A bucket already holding 1024 free arrays drops the array. An array whose length is not
        // exactly a class size still finds a bucket, but push rejects it.
        if (pool != null && (pool.size() < 1024)) {
            pool.push(data);
        }
    }

    public static void clear() {
        try {
            IntArrayBucket[] bucks = pools;

            for (IntArrayBucket bucket : bucks) {
                if (bucket != null) {
                    bucket.clean();
                }
            }
        } catch (Throwable e) {
            IntArrayPool.logger.error("cleanup int array allocator failed", e);
        }
    }

    private static IntArrayBucket poolFor(int len) {
        for (int i = 0; i < SIZES.length; i++) {
            if (SIZES[i] >= len) {
                final IntArrayBucket pool1;
                // The lock makes concurrent first use of a size class create only one bucket.
                synchronized (pools) {
                    if (pools[i] == null) {
                        int size = SIZES[i];
                        pool1 = new IntArrayBucket(size);
                        pools[i] = pool1;
                    } else {
                        pool1 = pools[i];
                    }

                }
                return pool1;
            }
        }
        logger.info("int[] len too larger: " + len);
        return null;
    }

    private static class IntArrayBucket extends CachePool {

        StackList<int[]> freeList = new StackList<>();
        int length;

        IntArrayBucket(int length) {
            super("IntArray_" + length);
            this.length = length;

            // keep roughly 8 MB of cached arrays per bucket
            this.maxCache = 8192 * 1000 / (length * 4);

            this.reset();
        }

        int[] take() {
            int[] assoc = this.pop();

            if (assoc != null) {
                // Recycled arrays are cleared so callers see the same all-zero contents as a fresh
                // allocation.
                zeroFill(assoc);
                return assoc;
            }

            return new int[length];
        }

        private synchronized int[] pop() {
            this.lastAccess = System.currentTimeMillis();
            this.outstanding++;
            this.getCount++;

            if (freeList.size() > 0) {
                int[] node = freeList.remove(freeList.size() - 1);

                // minCache tracks the lowest free-list size seen, measured after the removal; an
                // empty list sets it to 0.
                this.minCache = Math.min(this.minCache, freeList.size());

                return node;
            }

            this.minCache = 0;
            return null;
        }

        private static void zeroFill(int[] a) {
            for (int i = 0, len = a.length; i < len; i++) {
                a[i] = 0;
            }
        }

        synchronized void push(int[] data) {
            this.lastAccess = System.currentTimeMillis();

            if (data.length != length) {
                return;
            }

            freeList.add(data);

            this.outstanding--;
            this.putCount++;
        }

        @Override
        protected int size() {
            return freeList.size();
        }

        @Override
        protected synchronized int trim(int limit) {
            // Keeps the first limit entries and returns how many were dropped, e.g. 10 cached with
            // limit 4 removes 6. A negative limit, or one not below the size, removes nothing.
            if (limit < 0 || limit >= freeList.size()) {
                return 0;
            }

            int n = freeList.size();
            freeList.removeRange(limit, freeList.size());

            return n - freeList.size();
        }
    }

}

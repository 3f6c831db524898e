package com.zentario.desktop.cache2;

import com.zentario.desktop.util.ByteBlock;
import com.zentario.desktop.util.StackList;
import com.zentario.desktop.util.ValidatedByteBlock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * byte数组对象池分配器
 */
public class ByteArrayAllocator extends AllocatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(ByteArrayAllocator.class);
    /**
     * 各缓存池中数组的长度
     **/
    private static int[] sizes = {32, 64, 128, 256, 512, 1024, 2048, 4096,
            6 * 1024, 8 * 1024, 16 * 1024, 32 * 1024, 48 * 1024, 64 * 1024,
            128 * 1024, 256 * 1024, 512 * 1024, 1024 * 1024, 1024 * 1024 * 3 / 2, 1024 * 1024 * 2};
    private static ByteArrayPool[] pools = new ByteArrayPool[sizes.length];

    /**
     * 从池中获取长度不小于len的byte数组，没有合适的池时新建
     *
     * @param len 申请的byte长度
     * @return 新建或已有的数组
     */
    public static byte[] get(final int len) {
        ByteArrayPool pool = findPool(len);
        // The array may be longer than len. Lengths above 2 MiB get an unpooled array of exactly
        // len.
        if (pool != null) return pool.obtain();
        else return new byte[len];
    }

    /**
     * 将指定byte数组缓存至池中
     *
     * @param array 被缓存的byte数组
     */
    public static void release(final byte[] array) {
        // Only arrays whose length equals a pool size are kept. A 5000-byte array maps to the 6144
        // pool and is rejected there.
        final ByteArrayPool pool = findPool(array.length);
        if (pool != null) {
            // 池中缓存数量的上限
            if (pool.size() < 4096) {
                pool.recycle(array);
            }
        }
    }

    /**
     * 创建一个buffer
     *
     * @param len 大小限制
     * @return ByteBlock
     */
    public static ByteBlock getBuffer(final int len) {
        final ByteArrayPool pool = findPool(len);
        if (pool != null) {
            final byte[] data = pool.obtain();
            // Only ValidatedByteBlock buffers come from a pool, and only they are returned to one
            // by release(ByteBlock).
            return new ValidatedByteBlock(len, data);
        } else {
            return new ByteBlock(len);
        }
    }

    /**
     * 回收buffer
     *
     * @param buffer ByteBlock
     */
    public static void release(ByteBlock buffer) {
        if (buffer != null && buffer instanceof ValidatedByteBlock) {
            release(buffer.bytes);
        }
    }

    public static void cleanup() {
        try {
            final ByteArrayPool[] pools1 = pools;
            for (final CachePool pool : pools1) {
                if (pool != null) {
                    pool.clean();
                }
            }
        } catch (
                final Throwable t) {
            LOG.error("cleanup byte array allocator failed", t);
        }
    }

    /**
     * 一个从池子中copy数据的函数
     *
     * @param source
     * @param targetLen
     * @return 结果byte数组
     */
    public static byte[] copyOf(byte[] source, int targetLen) {
        // source must hold at least targetLen bytes. The result may be longer than targetLen.
        byte[] result = get(targetLen);
        System.arraycopy(source, 0, result, 0, targetLen);
        return result;
    }

    /**
     * 根据请求的缓存长度寻找额定数组缓存池的池
     *
     * @param len 申请的长度
     * @return ByteArrayPool
     */
    private static ByteArrayPool findPool(final int len) {

        for (int i = 0; i < sizes.length; i++) {
            // Example: len 5000 picks the 6144 pool. A len of 0 or below uses the 32 pool.
            if (sizes[i] >= len) {
                ByteArrayPool p;
                synchronized (pools) {
                    p = pools[i];
                    if (p == null) {
                        int sz = sizes[i];
                        p = new ByteArrayPool(sz);
                        pools[i] = p;
                    }
                }
                return p;
            }
        }
        LOG.info("byte[] len too larger: " + len);
        return null;
    }

    public static byte[] ensureCapacity(int capPosition, byte[] cur, boolean preserveValues) {
        if (cur.length >= capPosition) {
            return cur;
        }
        byte[] n = get(capPosition);
        if (preserveValues) {
            System.arraycopy(cur, 0, n, 0, cur.length);
        }
        // cur goes back to the pool, so the caller must use only the returned array afterwards.
        release(cur);
        return n;
    }

    /**
     * 指定长度的byte数组池
     */
    private static class ByteArrayPool extends CachePool {
        /**
         * 用于重用的byte[]缓存池
         **/
        StackList<byte[]> arrays;
        /**
         * 池中数组的长度
         **/
        int size;

        ByteArrayPool(int size) {
            super("ByteArray_" + size);
            this.arrays = new StackList<>();
            this.size = size;
            // Example: the 32-byte pool allows 256000 arrays; the 2 MiB pool allows 3.
            this.maxCache = 8000 * 1024 / size;
            reset();
        }

        private static void zeroFill(final byte[] array) {
            int sz = array.length;
            for (int i = 0; i < sz; i++) {
                array[i] = 0;
            }
        }

        /**
         * 从对象池取出数组并清零，池为空时新建
         *
         * @return byte[] 直接返回或新建一个
         */
        byte[] obtain() {
            byte[] result = pollArray();
            if (result != null) {
                // Reused arrays are zeroed, so callers always see zeros as with new byte[].
                zeroFill(result);
                return result;
            } else {
                return new byte[size];
            }
        }

        private synchronized byte[] pollArray() {
            lastAccess = System.currentTimeMillis();
            outstanding++;
            getCount++;
            if (arrays.size() > 0) {
                byte[] result = arrays.remove(arrays.size() - 1);
                minCache = Math.min(minCache, arrays.size());
                return result;
            } else {
                minCache = 0;
                return null;
            }
        }

        /**
         * 压入一个byte数组
         *
         * @param array byte[]
         */
        synchronized void recycle(byte[] array) {
            lastAccess = System.currentTimeMillis();
            // Mismatched arrays are ignored and outstanding is left unchanged.
            if (array.length != size) return;

            arrays.add(array);
            outstanding--;
            putCount++;
        }

        @Override
        protected int size() {
            return arrays.size();
        }

        /**
         * @param fromIndex 开始清除的索引
         * @return 清空了多少个缓存
         */
        @Override
        protected synchronized int trim(final int fromIndex) {
            if (fromIndex < 0 || fromIndex >= this.arrays.size()) return 0;
            final int size0 = this.arrays.size();
            this.arrays.removeRange(fromIndex, this.arrays.size());
            return size0 - this.arrays.size();
        }
    }
}

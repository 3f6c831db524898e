package com.zentario.desktop.cache2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对象池分配器的基类
 */
public abstract class AllocatorBase {
    /**
     * 5 minutes in ms. A pool not accessed for longer than this is emptied at its next clean.
     */
    protected static long timeout = 5 * 60 * 1000;

    public static long getTimeout() {
        return timeout;
    }

    public static void setTimeout(long timeout) {
        AllocatorBase.timeout = timeout;
    }

    abstract static class CachePool {
        private static Logger LOG = LoggerFactory.getLogger(CachePool.class);
        /**
         * 获取缓存次数
         **/
        int getCount;
        /**
         * 注册缓存次数(放入池中)
         **/
        int putCount;
        /**
         * 正在被使用的缓存
         **/
        int outstanding;
        /**
         * 统计周期内池中最少的缓存数量
         **/
        int minCache;
        /**
         * 额定数量
         **/
        int maxCache;
        /**
         * 最后一次访问时间
         **/
        long lastAccess;
        /**
         * 最后一次清理时间
         **/
        long lastClean;

        /**
         * 该池子名称
         **/
        String name;

        public CachePool(String name) {
            this.name = name;
            // The first pool created starts the shared cleaner thread.
            AllocatorCleaner.start();
        }

        protected abstract int size();

        /**
         * 从某一部分开始清零
         *
         * @param fromIndex 要清空的初始索引
         * @return 被清空的数量
         */
        protected abstract int trim(int fromIndex);

        /**
         * 清理的过程 减少最小到最大的调整数量
         **/
        synchronized int clean() {
            int s0 = size();
            int removed = 0;

            // 若清理之前最后一次访问时间与当前时间间隔超过最大访问时间 则清空该CachePool
            // 最大访问时间控制
            if ((System.currentTimeMillis() - lastAccess) > timeout) {
                // An idle pool is emptied entirely; its counters are not reset.
                return trim(0);
            }

            // minCache is the pool's lowest size since the last reset. Trim only if it never
            // dropped below maxCache. Example: size 30, maxCache 10, minCache 24 gives min(20, 10,
            // 14) = 10, so trim(20) removes 10.
            if (minCache > maxCache) {
                int extra = Math.min(Math.min(size() - maxCache,
                        size() / 3), minCache - maxCache);
                removed = (extra >= 0) ? trim(size() - extra) : extra;
            }

            if (removed > 0) {
                LOG.info("clean cache {}: reduce: {}, get: {}, put: {}, cache: {}, minCache:{}", this.name,
                        removed, getCount, putCount, s0, minCache);
            }
            reset();
            return removed;
        }

        /**
         * 重置
         **/
        synchronized void reset() {
            putCount = 0;
            getCount = 0;
            // The next period's low-water mark starts from the current size.
            minCache = size();
            lastClean = System.currentTimeMillis();
        }
    }
}

package com.zentario.desktop.core.client;

import com.zentario.desktop.command.BitmapCacheCommand;

/**
 * Looks up one bitmap cache entry by cache ID and slot index.
 */
public interface BitmapCacheProvider {
    /**
     * 获得位图缓存数据.
     *
     * @param cacheId   位图缓存ID
     * @param cacheIndex 位图缓存索引
     */
    BitmapCacheCommand getBitmapCache(int cacheId, int cacheIndex);

}

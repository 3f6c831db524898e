/*
 * Keys for credential values passed to CloudCache.setOptions.
 */
package com.zentario.desktop.api.cache;

public enum  CloudCacheOptions{
    USERNAME,
    PASSWORD,
    PRIVATE_KEY
}

package com.zentario.cloudstorage.oss;

import java.util.regex.Pattern;

/**
 * Paths of the session's host disk cache folders, "cache_temp_&lt;sessionId&gt;/", which web
 * uploads and SSH transfers go through.
 */
public class CloudOssPath {

    public static final Pattern hostDiskCachePattern = Pattern.compile("(^|/)cache_temp_\\d+/");

    public static boolean isCacheFile(String path) {
        return path != null && hostDiskCachePattern.matcher(path).find();
    }
}

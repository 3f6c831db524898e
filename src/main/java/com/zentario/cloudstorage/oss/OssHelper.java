package com.zentario.cloudstorage.oss;

public class OssHelper {

    /**
     * Appends "/" to non-empty paths that lack it.
     */
    public static String asDirectory(String path) {
        if (path != null && path.length() > 0 && !path.endsWith("/")) {
            path = path + "/";
        }
        return path;
    }
}

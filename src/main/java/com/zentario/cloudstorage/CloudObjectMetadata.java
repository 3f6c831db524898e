package com.zentario.cloudstorage;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One object of a store. A key ending in "/" is a directory.
 */
public class CloudObjectMetadata {

    private final String path;

    private final Date lastModified;

    private final Long contentLength;

    private final Map<String, String> userHeaders = new HashMap<>();

    public CloudObjectMetadata(String path, Date lastModified, Long contentLength) {
        this.path = path;
        this.lastModified = lastModified;
        this.contentLength = contentLength;
    }

    public String getPath() {
        return path;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public boolean isDirectory() {
        return path != null && path.endsWith("/");
    }

    /**
     * An unknown length reads as 0.
     */
    public long getContentLength() {
        return contentLength != null ? contentLength : 0;
    }

    public Map<String, String> getUserHeaders() {
        return userHeaders;
    }
}

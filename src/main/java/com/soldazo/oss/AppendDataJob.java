/*
 * Mutable holder pairing a path with a piped stream pair, a future, and length and time counters.
 * Only the path and creation time are set here.
 */
package com.soldazo.oss;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.Future;

public class AppendDataJob {
    private String path;

    public PipedInputStream in;

    public PipedOutputStream out;

    public Future future;

    public long lastModifiedTime;

    public long contentLength;

    public long createTime;

    public long writtenContentLength;

    public AppendDataJob(String path) {
        this.path = path;
        createTime = System.currentTimeMillis();
    }

    public String getPath() {
        return path;
    }
}

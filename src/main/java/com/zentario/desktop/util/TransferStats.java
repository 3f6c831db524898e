/*
 * Process-wide counters of uploaded and downloaded bytes that callers add to and periodically
 * drain.
 */
package com.zentario.desktop.util;

import java.util.concurrent.atomic.AtomicLong;

public class TransferStats {

    private static AtomicLong uploadedBytes = new AtomicLong(0L);
    private static AtomicLong downloadedBytes = new AtomicLong(0L);

    public static void addUploadedBytes(long amt) {
        uploadedBytes.addAndGet(amt);
    }

    /**
     * getAndSet reads and zeroes in one atomic step, so bytes added concurrently land either in
     * this result or the next.
     */
    public static long takeUploadedBytes() {
        return uploadedBytes.getAndSet(0);
    }

    public static void addDownloadedBytes(long amt) {
        downloadedBytes.addAndGet(amt);
    }

    public static long takeDownloadedBytes() {
        return downloadedBytes.getAndSet(0);
    }
}

package com.zentario.util;

import com.zentario.job.ProgressListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Tells the listener the bytes read so far out of total after each read. Once cancelled, reads
 * fail, so a copy running through the stream stops.
 */
public class ProgressAwareInputStream extends FilterInputStream {

    private final long total;

    private final ProgressListener listener;

    private long completed;

    private volatile boolean cancelled;

    public ProgressAwareInputStream(InputStream in, long total, ProgressListener listener) {
        super(in);
        this.total = total;
        this.listener = listener;
    }

    /**
     * Sets the count to start from, e.g. the bytes of the files already sent in the same job.
     */
    public void setCompleted(long completed) {
        this.completed = completed;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (cancelled) {
            throw new InterruptedIOException("cancelled");
        }
        int n = super.read(b, off, len);
        if (n > 0) {
            completed += n;
            if (listener != null) {
                listener.onProgress(completed, total);
            }
        }
        return n;
    }
}

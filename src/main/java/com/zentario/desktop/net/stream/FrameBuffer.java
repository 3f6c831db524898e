package com.zentario.desktop.net.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes received in frames, read back as one stream. A reader waits for data; a feeder waits
 * while more than the limit is unread. After close, reads give the rest and then the end.
 */
public class FrameBuffer extends InputStream {
    private final int limit;
    private byte[] data = new byte[4096];
    private int start;
    private int end;
    private boolean closed;

    public FrameBuffer(int limit) {
        this.limit = limit;
    }

    public synchronized void feed(byte[] bytes, int offset, int length) throws IOException {
        while (!closed && end - start > limit) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
        }
        if (closed) {
            throw new IOException("closed");
        }
        if (end + length > data.length) {
            int pending = end - start;
            byte[] next = data;
            if (pending + length > data.length) {
                next = new byte[Math.max(data.length * 2, pending + length)];
            }
            System.arraycopy(data, start, next, 0, pending);
            data = next;
            start = 0;
            end = pending;
        }
        System.arraycopy(bytes, offset, data, end, length);
        end += length;
        notifyAll();
    }

    @Override
    public synchronized int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        while (start == end && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", e);
            }
        }
        if (start == end) {
            return -1;
        }
        int n = Math.min(len, end - start);
        System.arraycopy(data, start, b, off, n);
        start += n;
        notifyAll();
        return n;
    }

    @Override
    public synchronized int available() {
        return end - start;
    }

    @Override
    public synchronized void close() throws IOException {
        closed = true;
        notifyAll();
    }
}

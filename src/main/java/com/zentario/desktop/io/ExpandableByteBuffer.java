package com.zentario.desktop.io;

import com.zentario.desktop.cache2.ByteArrayAllocator;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Growable byte buffer backed by pooled arrays from ByteArrayAllocator. It is an OutputStream, so a
 * DataWriter can write into it. release() hands the array back to the pool; the buffer must not be
 * used afterwards.
 */
public class ExpandableByteBuffer extends OutputStream {
    private byte[] buf;
    private int count;

    public ExpandableByteBuffer() {
        this(32);
    }

    public ExpandableByteBuffer(int capacity) {
        this.buf = ByteArrayAllocator.get(Math.max(capacity, 1));
    }

    /**
     * Wraps data that is already written; the first len bytes of buf are the content.
     */
    public ExpandableByteBuffer(byte[] buf, int len) {
        this.buf = buf;
        this.count = len;
    }

    public void ensureCapacity(int capacity) {
        if (capacity > buf.length) {
            buf = ByteArrayAllocator.ensureCapacity(Math.max(capacity, buf.length * 2), buf, true);
        }
    }

    @Override
    public void write(int b) {
        ensureCapacity(count + 1);
        buf[count++] = (byte) b;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensureCapacity(count + len);
        System.arraycopy(b, off, buf, count, len);
        count += len;
    }

    /**
     * The backing array; it may be longer than size().
     */
    public byte[] getBuffer() {
        return buf;
    }

    public int size() {
        return count;
    }

    /** The write position, equal to size(). */
    public int getPosition() {
        return count;
    }

    public void reset() {
        count = 0;
    }

    public void clear() {
        reset();
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(buf, 0, count);
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(buf, count);
    }

    public void release() {
        if (buf != null) {
            ByteArrayAllocator.release(buf);
            buf = null;
            count = 0;
        }
    }
}

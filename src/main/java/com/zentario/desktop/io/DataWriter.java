package com.zentario.desktop.io;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutputStream with 24-bit writes and a long count of the bytes written since the last reset.
 * Writes are not buffered here, so the count is the position in an ExpandableByteBuffer target.
 */
public class DataWriter extends DataOutputStream {

    public DataWriter(OutputStream out) {
        super(new CountingStream(out));
    }

    /** Writes the low 24 bits, high byte first. */
    public void writeMedium(int v) throws IOException {
        out.write((v >>> 16) & 0xFF);
        out.write((v >>> 8) & 0xFF);
        out.write(v & 0xFF);
    }

    public void writeInt24(int v) throws IOException {
        writeMedium(v);
    }

    public long getCount() {
        return ((CountingStream) out).count;
    }

    public int getCountInt() {
        return (int) getCount();
    }

    /** Restarts the count. */
    public void reset() {
        ((CountingStream) out).count = 0;
        written = 0;
    }

    /** Restarts the count and empties the target when it is an ExpandableByteBuffer. */
    public void reset2() {
        reset();
        OutputStream target = ((CountingStream) out).target();
        if (target instanceof ExpandableByteBuffer) {
            ((ExpandableByteBuffer) target).reset();
        }
    }

    private static class CountingStream extends FilterOutputStream {
        long count;

        CountingStream(OutputStream out) {
            super(out);
        }

        OutputStream target() {
            return out;
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }
    }
}

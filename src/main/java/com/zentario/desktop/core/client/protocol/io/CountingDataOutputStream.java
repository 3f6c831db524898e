/*
 * DataOutputStream that writes straight to the wrapped stream and keeps a running total of bytes
 * written, which takeWrittenCount hands out and resets. Every write path ends in one of the two
 * sink writes, and each adds its length under the object lock.
 */
package com.zentario.desktop.core.client.protocol.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingDataOutputStream extends DataOutputStream implements ByteCounted {
    public CountingDataOutputStream(OutputStream output) {
        super(output);

        sink = output;
    }

    /**
     * The same stream given to the superclass; the overridden writes call it directly.
     */
    OutputStream sink;

    int count;

    public void write(int b) throws IOException {
        sink.write(b);

        synchronized (this) {
            count += 1;
        }
    }

    public void write(byte[] buffer, int offset, int len) throws IOException {
        sink.write(buffer, offset, len);

        synchronized (this) {
            count += len;
        }
    }

    public void write(byte[] buffer) throws IOException {
        write(buffer, 0, buffer.length);
    }

    /**
     * Big-endian, one counted byte at a time: writeUInt16(0x1234) sends 0x12 and then 0x34, adding
     * 2 to the count.
     */
    public final void writeUInt16(int v) throws IOException {
        write((v >> 8) & 0xFF);
        write((v >> 0) & 0xFF);
    }

    public final void writeUInt32(long v) throws IOException {
        write((int) ((v >> 24) & 0xFF));
        write((int) ((v >> 16) & 0xFF));
        write((int) ((v >> 8) & 0xFF));
        write((int) ((v >> 0) & 0xFF));
    }

    @Override
    public synchronized ByteCount takeCounter() {
        // This stream counts only writes, so it returns a new zero count.
        return new ByteCount(0);
    }

    @Override
    public synchronized int takeWrittenCount() {
        int c = count;

        count = 0;

        return c;
    }
}

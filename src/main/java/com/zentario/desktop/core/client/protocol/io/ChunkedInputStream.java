/*
 * Input stream fed by appended byte-array chunks, which it reads in append order without joining
 * them. The first chunk appended becomes current and later ones wait in pending; a read moves to
 * the next chunk only when current is used up.
 */
package com.zentario.desktop.core.client.protocol.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

public class ChunkedInputStream extends InputStream {
    private int position = 0;

    private byte[] current = null;

    private LinkedList<byte[]> pending = new LinkedList<byte[]>();

    /**
     * Empty arrays are dropped so that a chunk switch never lands on a zero-length array.
     */
    public void append(byte[] buffer) {
        if (buffer.length == 0)
            return;

        if (current == null)
            current = buffer;
        else
            pending.addLast(buffer);
    }

    /**
     * Throws rather than returning -1 once every chunk is drained, so data must be appended before
     * it is read.
     */
    public int read() throws IOException {
        if (position >= current.length) {
            if (pending.size() == 0)
                throw new IOException("Buffer underrun.");

            current = pending.removeFirst();
            position = 0;
        }

        return ((int) current[position++]) & 0xff;
    }

    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int read(byte[] buffer, int offset, int bufferlength) throws IOException {
        if (position >= current.length) {
            if (pending.size() == 0)
                throw new IOException("Buffer underrun.");

            current = pending.removeFirst();
            position = 0;
        }

        // A read never spans chunks: with chunks of 3 and 2 bytes, read(buf, 0, 10) returns 3 and
        // then 2.
        int copy = Math.min(current.length - position, bufferlength);

        System.arraycopy(current, position, buffer, offset, copy);
        position += copy;

        return copy;
    }
}

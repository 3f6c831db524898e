package com.zentario.desktop.net.stream.transport.channel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffered reader of a channel: require(n) waits until n bytes are buffered, then the read methods
 * take them (big-endian). At the end of the stream the listener is told once.
 */
public class ProxyReader {
    private final InputStream in;
    private byte[] buffer = new byte[8192];
    private int start;
    private int end;
    private ChannelListener listener;
    private boolean ended;

    public ProxyReader(InputStream in) {
        this.in = in;
    }

    public void setListener(ChannelListener listener) {
        this.listener = listener;
    }

    /**
     * Reads more bytes of the channel into b; -1 at its end.
     */
    protected int fill(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    public void require(int n) throws IOException {
        if (start + n > buffer.length) {
            byte[] next = n > buffer.length ? new byte[Math.max(n, buffer.length * 2)] : buffer;
            System.arraycopy(buffer, start, next, 0, end - start);
            buffer = next;
            end -= start;
            start = 0;
        }
        while (end - start < n) {
            int count = fill(buffer, end, buffer.length - end);
            if (count < 0) {
                onEnd();
                throw new EOFException("channel closed");
            }
            end += count;
        }
    }

    public int readU8() throws IOException {
        require(1);
        return buffer[start++] & 0xff;
    }

    public int readU16() throws IOException {
        require(2);
        int value = ((buffer[start] & 0xff) << 8) | (buffer[start + 1] & 0xff);
        start += 2;
        return value;
    }

    public void skip(int n) throws IOException {
        require(n);
        start += n;
    }

    /**
     * The buffered bytes, or what one read of the channel gives; -1 at its end.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        if (start == end) {
            int count = fill(b, off, len);
            if (count < 0) {
                onEnd();
            }
            return count;
        }
        int n = Math.min(len, end - start);
        System.arraycopy(buffer, start, b, off, n);
        start += n;
        return n;
    }

    private void onEnd() {
        if (!ended && listener != null) {
            ended = true;
            listener.close();
        }
    }
}

package com.zentario.desktop.net.stream.transport.channel;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Writer of a channel.
 */
public class ProxyWriter {
    private final OutputStream out;

    public ProxyWriter(OutputStream out) {
        this.out = out;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /**
     * Writes len bytes from the buffer's position on.
     */
    public void writeBuffer(ByteBuffer buffer, int len) throws IOException {
        byte[] bytes = new byte[len];
        buffer.get(bytes);
        write(bytes, 0, len);
    }

    public void flush() throws IOException {
        out.flush();
    }
}

package com.zentario.desktop.net.stream.transport;

import com.zentario.desktop.net.stream.transport.channel.ProxyWriter;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A channel's writer as an OutputStream.
 */
public class FrameOutputStream extends OutputStream {
    private final ProxyWriter writer;

    public FrameOutputStream(ProxyWriter writer) {
        this.writer = writer;
    }

    @Override
    public void write(int b) throws IOException {
        writer.write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        writer.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        writer.flush();
    }
}

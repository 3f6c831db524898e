package com.zentario.desktop.net.stream.transport;

import com.zentario.desktop.net.stream.transport.channel.ProxyReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * A channel's reader as an InputStream.
 */
public class ProxyInputStream extends InputStream {
    private final ProxyReader reader;

    public ProxyInputStream(ProxyReader reader) {
        this.reader = reader;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        int n;
        while ((n = reader.read(one, 0, 1)) == 0) {
            // nothing yet
        }
        return n < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return len == 0 ? 0 : reader.read(b, off, len);
    }
}

package com.zentario.desktop.net.stream.transport;

import com.zentario.desktop.net.stream.transport.channel.ProxyReader;

import java.io.IOException;

/**
 * The reader of a channel secured with TLS: it reads what the TLS handler decrypts from the
 * channel's own reader.
 */
public class ProxyInputAdapter extends ProxyReader {
    private final TlsHandler tls;

    public ProxyInputAdapter(ProxyReader channelReader, TlsHandler tls) {
        super(null);
        this.tls = tls;
    }

    @Override
    protected int fill(byte[] b, int off, int len) throws IOException {
        return tls.read(b, off, len);
    }
}

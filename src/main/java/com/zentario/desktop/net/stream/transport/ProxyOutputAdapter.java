package com.zentario.desktop.net.stream.transport;

import com.zentario.desktop.net.stream.transport.channel.ProxyWriter;

import java.io.IOException;

/**
 * The writer of a channel secured with TLS: the TLS handler encrypts what is written onto the
 * channel's own writer.
 */
public class ProxyOutputAdapter extends ProxyWriter {
    private final ProxyWriter channelWriter;
    private final TlsHandler tls;

    public ProxyOutputAdapter(ProxyWriter channelWriter, TlsHandler tls) {
        super(null);
        this.channelWriter = channelWriter;
        this.tls = tls;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        tls.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        channelWriter.flush();
    }
}

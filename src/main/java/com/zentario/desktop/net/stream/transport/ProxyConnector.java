package com.zentario.desktop.net.stream.transport;

import com.zentario.desktop.net.stream.transport.channel.ProxyReader;
import com.zentario.desktop.net.stream.transport.channel.ProxyWriter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A TCP connection to a host (the console's target or its SOCKS5 proxy).
 */
public class ProxyConnector implements ProxyChannel {
    private static final int CONNECT_TIMEOUT = 10000;

    private final Socket socket;
    private final ProxyReader reader;
    private final ProxyWriter writer;

    public ProxyConnector(String host, int port) throws IOException {
        socket = new Socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        reader = new ProxyReader(socket.getInputStream());
        writer = new ProxyWriter(socket.getOutputStream());
    }

    @Override
    public ProxyReader getReader() {
        return reader;
    }

    @Override
    public ProxyWriter getWriter() {
        return writer;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}

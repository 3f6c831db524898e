package com.zentario.desktop.net.stream.transport;

import com.zentario.desktop.net.stream.transport.channel.ProxyReader;
import com.zentario.desktop.net.stream.transport.channel.ProxyWriter;

import java.io.Closeable;

/**
 * A connection read and written through a ProxyReader and a ProxyWriter.
 */
public interface ProxyChannel extends Closeable {
    ProxyReader getReader();

    ProxyWriter getWriter();
}

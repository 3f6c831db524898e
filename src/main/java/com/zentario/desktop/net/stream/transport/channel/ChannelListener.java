package com.zentario.desktop.net.stream.transport.channel;

/**
 * Told when the far end of a channel has closed it.
 */
public interface ChannelListener {
    void close();
}

package com.zentario.desktop.core.protocol.message.server;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.io.IOException;

/**
 * A message from the VNC listener to its RFB client.
 */
public interface OutgoingMessage {
    ChannelFuture send(Channel channel) throws IOException;
}

package com.zentario.desktop.core.protocol.message.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.nio.charset.StandardCharsets;

/**
 * ServerCutText (type 3), text in Latin-1.
 */
public class ClipboardMessage implements OutgoingMessage {
    private final String text;

    public ClipboardMessage(String text) {
        this.text = text;
    }

    @Override
    public ChannelFuture send(Channel channel) {
        byte[] data = (text == null ? "" : text).getBytes(StandardCharsets.ISO_8859_1);
        ByteBuf buf = channel.alloc().buffer(8 + data.length);
        buf.writeByte(3);
        buf.writeZero(3);
        buf.writeInt(data.length);
        buf.writeBytes(data);
        return channel.writeAndFlush(buf);
    }
}

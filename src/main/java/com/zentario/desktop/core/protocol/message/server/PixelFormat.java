package com.zentario.desktop.core.protocol.message.server;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.nio.charset.StandardCharsets;

/**
 * ServerInit: frame size, pixel format and desktop name.
 */
public class PixelFormat extends com.zentario.desktop.protocol.model.encoder.PixelFormat implements OutgoingMessage {
    private String title;

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public ChannelFuture send(Channel channel) {
        ByteBuf buf = channel.alloc().buffer();
        buf.writeShort(getWidth());
        buf.writeShort(getHeight());
        buf.writeByte(getBitsPerPixel());
        buf.writeByte(getDepth());
        buf.writeByte(isBigEndian() ? 1 : 0);
        buf.writeByte(isTrueColor() ? 1 : 0);
        buf.writeShort(getRedMax());
        buf.writeShort(getGreenMax());
        buf.writeShort(getBlueMax());
        buf.writeByte(getRedShift());
        buf.writeByte(getGreenShift());
        buf.writeByte(getBlueShift());
        buf.writeZero(3);
        byte[] name = (title == null ? "" : title).getBytes(StandardCharsets.UTF_8);
        buf.writeInt(name.length);
        buf.writeBytes(name);
        return channel.writeAndFlush(buf);
    }
}

package com.zentario.desktop.core.protocol.message.server;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.protocol.model.encoder.EncoderSpi;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.io.IOException;
import java.util.List;

/**
 * FramebufferUpdate (type 0): the rectangles the encoder makes of the commands.
 */
public class CommandMessage implements OutgoingMessage {
    private final EncoderSpi encoder;
    private List<Command> commands;

    public CommandMessage(EncoderSpi encoder) {
        this.encoder = encoder;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    @Override
    public ChannelFuture send(Channel channel) throws IOException {
        ByteBuf buf = channel.alloc().buffer();
        buf.writeByte(0);
        buf.writeByte(0);
        int countIndex = buf.writerIndex();
        buf.writeShort(0);
        int count = 0;
        try {
            for (Command cmd : commands) {
                count += encoder.encode(cmd, buf);
            }
        } catch (IOException | RuntimeException e) {
            buf.release();
            throw e;
        }
        buf.setShort(countIndex, count);
        return channel.writeAndFlush(buf);
    }
}

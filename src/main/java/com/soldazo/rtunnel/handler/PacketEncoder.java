package com.soldazo.rtunnel.handler;

import com.soldazo.rtunnel.buffer.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class PacketEncoder extends MessageToByteEncoder<Packet> {

    public static final String name = "PACKET_ENCODER";

    @Override
    protected void encode(ChannelHandlerContext ctx,Packet msg, ByteBuf out) throws Exception {

        out.writeBytes(msg.wrapPacket());

    }
}

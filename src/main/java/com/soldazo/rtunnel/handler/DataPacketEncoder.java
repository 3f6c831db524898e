package com.soldazo.rtunnel.handler;

import com.soldazo.rtunnel.buffer.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class DataPacketEncoder extends MessageToByteEncoder<Packet> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet msg, ByteBuf out) throws Exception {
        if(msg.isProtocol(6)){
            out.writeBytes(msg.wrapPacketData());
        }
    }
}

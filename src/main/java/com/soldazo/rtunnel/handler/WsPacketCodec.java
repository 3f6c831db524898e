package com.soldazo.rtunnel.handler;

import com.soldazo.cloudsoft.agent.AgentProperties;
import com.soldazo.rtunnel.buffer.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import java.util.List;

public class WsPacketCodec extends MessageToMessageCodec<BinaryWebSocketFrame,Packet> {

    public static final int PACKET_INI_SIZE = AgentProperties.getInstance().getAsInteger("packetIniSize", 1024);

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet msg, List<Object> out) throws Exception {
        out.add(new BinaryWebSocketFrame(msg.wrapPacket()));
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, BinaryWebSocketFrame msg, List<Object> out) throws Exception {
        ByteBuf in = msg.content();
        if (in.readableBytes() < Packet.HEAD_SIZE) {
            return;
        }

        in.markReaderIndex();

        in.readByte();//protocol

        int length = in.readInt();

        if (length < 0 || length > Integer.MAX_VALUE - Packet.HEAD_SIZE) {
            throw new CorruptedFrameException("invalid packet length: " + length);
        }

        int totalLength = length +Packet.HEAD_SIZE;

        in.resetReaderIndex();

        if(in.readableBytes() < totalLength) {
            return;
        }
        Packet p = new Packet(PACKET_INI_SIZE);
        p.readPacket(in, totalLength);
        out.add(p);
    }
}

package com.soldazo.rtunnel.handler;

import com.soldazo.cloudsoft.agent.AgentProperties;
import com.soldazo.rtunnel.buffer.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.util.List;

public class PacketDecoder extends ByteToMessageDecoder {

    public static final int PACKET_INI_SIZE = AgentProperties.getInstance().getAsInteger("packetIniSize", 1024);

    public static String name = "PACKET_DECODER";

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {

        if(in.readableBytes() < Packet.HEAD_SIZE) {
            return;
        }

        in.markReaderIndex();

        in.readByte();//protocol

        int length = in.readInt();

        if (length < 0 || length > Integer.MAX_VALUE - Packet.HEAD_SIZE) {
            in.skipBytes(in.readableBytes());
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

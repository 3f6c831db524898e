package com.soldazo.rtunnel.handler;

import com.soldazo.cloudsoft.agent.AgentProperties;
import com.soldazo.rtunnel.buffer.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class DataPacketDecoder extends ByteToMessageDecoder {

    public static final int PACKET_INI_SIZE = AgentProperties.getInstance().getAsInteger("packetIniSize",1024);

    private static final int PACKET_MAX_SIZE = AgentProperties.getInstance().getAsInteger("packetMaxSize",100*1024);

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        int len = in.readableBytes();
        if(len >0){
            int pkgNum = (len+PACKET_MAX_SIZE-1)/PACKET_MAX_SIZE;
            for(int i=0; i < pkgNum;i++){
                Packet recievedPacket = new Packet(PACKET_INI_SIZE);
                recievedPacket.clear();
                recievedPacket.setProtocol(6);
                if(i+1==pkgNum){
                    //最后一个包
                    recievedPacket.readData(in.slice(in.readerIndex()+i*PACKET_MAX_SIZE,len-i*PACKET_MAX_SIZE));
                }else{
                    recievedPacket.readData(in.slice(in.readerIndex()+ i*PACKET_MAX_SIZE,PACKET_MAX_SIZE));
                }
                out.add(recievedPacket);
            }
            in.readerIndex(in.readerIndex()+len);
        }
    }
}

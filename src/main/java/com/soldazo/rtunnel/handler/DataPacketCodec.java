package com.soldazo.rtunnel.handler;

import io.netty.channel.CombinedChannelDuplexHandler;

public class DataPacketCodec extends CombinedChannelDuplexHandler<DataPacketDecoder, DataPacketEncoder> {

    public final static String name = "DATA_PACKET_CODEC";

    public DataPacketCodec() {
        super(new DataPacketDecoder(), new DataPacketEncoder());
    }
}

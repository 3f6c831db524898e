package com.soldazo.rtunnel.handler;

import io.netty.channel.CombinedChannelDuplexHandler;

public final class PacketCodec extends CombinedChannelDuplexHandler<PacketDecoder,PacketEncoder>{

    public final static String name = "PACKET_CODEC";

    public PacketCodec() {
        super(new PacketDecoder(), new PacketEncoder());
    }
}

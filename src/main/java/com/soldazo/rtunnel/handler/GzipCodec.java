package com.soldazo.rtunnel.handler;

import io.netty.channel.CombinedChannelDuplexHandler;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibDecoder;
import io.netty.handler.codec.compression.ZlibEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;

public class GzipCodec extends CombinedChannelDuplexHandler<ZlibDecoder, ZlibEncoder> {

    public final static String name = "GZIP_CODEC";

    public GzipCodec(){
        super(ZlibCodecFactory.newZlibDecoder(ZlibWrapper.GZIP), ZlibCodecFactory.newZlibEncoder(ZlibWrapper.GZIP));
    }
}

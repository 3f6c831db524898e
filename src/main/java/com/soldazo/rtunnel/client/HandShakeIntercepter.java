package com.soldazo.rtunnel.client;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.websocketx.WebSocketClientProtocolHandler.ClientHandshakeStateEvent;

/**
 * Sits after the WebSocket client handshaker and holds back channelActive until the handshake is
 * complete, so the handlers behind it start writing packets only on an upgraded connection.
 */
public class HandShakeIntercepter extends ChannelInboundHandlerAdapter {

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // fired again once the handshake is complete
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt == ClientHandshakeStateEvent.HANDSHAKE_COMPLETE) {
            ctx.pipeline().remove(this);
            ctx.fireChannelActive();
        } else if (evt == ClientHandshakeStateEvent.HANDSHAKE_TIMEOUT) {
            ctx.close();
        }
        ctx.fireUserEventTriggered(evt);
    }
}

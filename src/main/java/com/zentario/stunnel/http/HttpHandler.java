package com.zentario.stunnel.http;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpObject;

/** Answers an HTTP request on the tunnel port. */
@FunctionalInterface
public interface HttpHandler {
	void onHttp(ChannelHandlerContext ctx, HttpObject request) throws Exception;
}

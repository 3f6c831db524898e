/*
 * Aggregates HTTP messages into full requests only when the request URI starts with the context
 * path. Other requests skip aggregation and are passed on as they are. Before that, any
 * WebSocketServerProtocolHandler is removed from the pipeline.
 */
package com.zentario.stunnel.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

public class ContextHttpObjectAggregator extends HttpObjectAggregator {
	private String contextPath;

	public ContextHttpObjectAggregator(int maxContentLength, String contextPath) {
		super(maxContentLength);
		this.contextPath = contextPath;
	}

	public ContextHttpObjectAggregator(int maxContentLength, boolean closeOnExpectationFailed, String contextPath) {
		super(maxContentLength, closeOnExpectationFailed);
		this.contextPath = contextPath;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if(msg instanceof HttpRequest) {
			HttpRequest request = (HttpRequest)msg;
			// contextPath must not be null here, because startsWith throws on a null argument;
			// ContextChannelInitializer has a null check but this class does not.
			if(!request.uri().startsWith(this.contextPath)) {
				if(ctx.pipeline().get(WebSocketServerProtocolHandler.class) != null) {
					ctx.pipeline().remove(WebSocketServerProtocolHandler.class);
				}
				ctx.fireChannelRead(msg);
				// Returning early keeps the bypassed request head away from the aggregator in
				// super.channelRead.
				return;
			}
		}
		super.channelRead(ctx, msg);
	}
	
	
}

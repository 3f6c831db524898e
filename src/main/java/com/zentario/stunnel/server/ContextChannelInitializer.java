/*
 * Sets up a pipeline lazily on the first HTTP request of a connection. The request URI is tested
 * against the context path, and a subclass hook adds handlers for either the matched or the
 * unmatched case. A shared final hook then runs, and this handler removes itself. Messages that
 * are not requests pass straight through untouched.
 */
package com.zentario.stunnel.server;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.HttpRequest;

public abstract class ContextChannelInitializer extends ChannelInboundHandlerAdapter {
	private String contextPath;

	public ContextChannelInitializer(String contextPath) {
		this.contextPath = contextPath;
	}
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if(msg instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) msg;
			// A null context path always takes the unmatched branch; matching is a plain prefix
			// test, so a path of /ws also matches /wsx.
			if(contextPath != null && request.uri().startsWith(contextPath)) {
				initChannelMatched(contextPath, ctx.pipeline());
			} else {
				initChannelUnMatched(contextPath, ctx.pipeline());
			}
			initChannelLast(ctx.pipeline());
			// After removal later requests on this connection are not re-examined, and the current
			// request is still forwarded so the handlers just added receive it.
			ctx.pipeline().remove(this);
		}
		ctx.fireChannelRead(msg);
	}
	
	protected abstract void initChannelMatched(String contextPath, ChannelPipeline pipeline);
	
	protected abstract void initChannelUnMatched(String contextPath, ChannelPipeline pipeline);
	
	protected abstract void initChannelLast(ChannelPipeline pipeline);
}

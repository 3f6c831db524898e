package com.zentario.stunnel.http;

import com.zentario.stunnel.server.ServerTunnelConfig;
import com.zentario.stunnel.util.NettyUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each request head to the handler whose context path prefixes its URI; no match is a 404.
 * Bodies are not passed on: the handlers read the head and its query only.
 */
public class HttpDispatchHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(HttpDispatchHandler.class);
	private final ServerTunnelConfig config;

	public HttpDispatchHandler(ServerTunnelConfig config) {
		this.config = config;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (!(msg instanceof HttpRequest)) {
			NettyUtil.release(msg);
			return;
		}
		HttpRequest request = (HttpRequest) msg;
		try {
			for (HttpHandlerFactory factory : config.getHttpHandlerList()) {
				if (request.uri().startsWith(factory.getContextPath())) {
					factory.createHandler().onHttp(ctx, request);
					return;
				}
			}
			HttpHelper.sendError(ctx, HttpResponseStatus.NOT_FOUND);
		} catch (Exception e) {
			log.error("error handling http request {} from {}", request.uri(), ctx.channel().remoteAddress(), e);
			HttpHelper.sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
		} finally {
			if (config.isHttpAutoRelease())
				NettyUtil.release(msg);
		}
	}
}

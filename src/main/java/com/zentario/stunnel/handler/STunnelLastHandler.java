package com.zentario.stunnel.handler;

import com.zentario.stunnel.util.NettyUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * End of the server pipeline: frees what no handler took and closes a channel whose handling
 * failed.
 */
public class STunnelLastHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(STunnelLastHandler.class);

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		log.debug("unhandled message {} on {}", msg, ctx.channel());
		NettyUtil.release(msg);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		log.warn("error on channel {}: {}", ctx.channel(), cause.toString());
		log.debug("error on channel {}", ctx.channel(), cause);
		NettyUtil.closeChannel(ctx.channel(), true);
	}
}

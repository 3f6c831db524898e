package com.soldazo.rtunnel.handler;

import com.zentario.common.util.NIOUtil;
import com.soldazo.rtunnel.buffer.Packet;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the rtunnel packet handlers: keeps the context, lets reading be paused and resumed,
 * and ties the closing of two channels together. Subclasses override channelRead0.
 */
public abstract class CommonHandler extends SimpleChannelInboundHandler<Packet> {
	private static Logger logger = LoggerFactory.getLogger(CommonHandler.class);

	protected ChannelHandlerContext ctx;

	/**
	 * Whether the channel is read; setting it to true triggers a read.
	 */
	protected volatile boolean readable = true;

	protected Logger log() {
		return logger;
	}

	public Channel getChannel() {
		return ctx != null ? ctx.channel() : null;
	}

	/**
	 * Closes this channel when the peer closes and the peer when this one closes.
	 */
	protected void setupMutualCloseListener(Channel peerChannel) {
		Channel self = getChannel();
		if (peerChannel.isOpen()) {
			peerChannel.closeFuture().addListener((ChannelFutureListener) f -> NIOUtil.closeChannel(self));
		} else {
			NIOUtil.closeChannel(self);
		}
		if (self.isOpen()) {
			self.closeFuture().addListener((ChannelFutureListener) f -> NIOUtil.closeChannel(peerChannel));
		} else {
			NIOUtil.closeChannel(peerChannel);
		}
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		this.ctx = ctx;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		log().error("exception caught on channel {} : {}", ctx.channel(), cause.toString());
		if (log().isDebugEnabled()) {
			log().debug("exception caught on channel {}", ctx.channel(), cause);
		}
		NIOUtil.closeChannel(ctx.channel(), true);
	}

	public void setReadable(boolean readable) {
		this.readable = readable;
		if (readable && ctx != null && ctx.channel().isActive()) {
			// with autoRead off a read must be asked for
			ctx.channel().read();
		}
	}
}

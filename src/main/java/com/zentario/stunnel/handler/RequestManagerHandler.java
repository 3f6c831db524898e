/*
 * Wraps received RequestData packets with their channel context in a ChannelRequestContext and
 * hands them to a RequestManager. Other received packets are logged and passed on, and non-Packet
 * messages pass through in both directions.
 */
package com.zentario.stunnel.handler;

import com.zentario.stunnel.bind.ChannelRequestContext;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketType;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将收到的RequestData类型Packet包装为ChannelRequestContext交给RequestManager处理
 *
 */
public class RequestManagerHandler extends ChannelDuplexHandler{
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private RequestManager requestManager;

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		if( msg instanceof Packet ) {
			handleReceivedPacket(ctx, (Packet)msg);
		}else {
			ctx.fireChannelRead(msg);
		}
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg,
			ChannelPromise promise) throws Exception {
		if( msg instanceof Packet ) {
			// Outbound Packets stop here: they reach handleSendingPacket without their promise,
			// and the base version does nothing with them.
			handleSendingPacket(ctx, (Packet)msg);
		}else {
			ctx.write(msg, promise);
		}
	}
	
	/**
	 * Override point for outbound Packets; it receives only the context and the packet, not the
	 * write promise.
	 */
	protected void handleSendingPacket(ChannelHandlerContext ctx, Packet msg) {
	}
	
	protected void handleReceivedPacket(ChannelHandlerContext ctx, Packet packet){
		// Without a manager, even RequestData packets take the unhandled path.
		if( requestManager != null && PacketType.RequestData.equals(packet.getPacketType()) ) {
			ChannelRequestContext context = new ChannelRequestContext(packet, ctx);
			requestManager.handle( context );
		}else {
			logger.warn("unhandled packet :{}", packet);
			ctx.fireChannelRead(packet);
		}
	}
	
	public void setRequestManager(RequestManager requestManager) {
		this.requestManager = requestManager;
	}
	
}

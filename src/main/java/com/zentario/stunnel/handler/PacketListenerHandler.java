/*
 * Routes Packets in both directions to a PacketListener and lets all other messages continue along
 * the pipeline. With no listener set, packets are logged as unhandled and forwarded as if this
 * handler were absent. Once a listener is set it takes over entirely, so forwarding packets and
 * completing the write promise are up to it.
 */
package com.zentario.stunnel.handler;

import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketListener;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将收发的Packet交给PacketListener处理
 *
 */
public class PacketListenerHandler extends ChannelDuplexHandler{
	/**
	 * Fixed handler name for adding or looking up this handler in a pipeline.
	 */
	public static final String name = "PacketListenerHandler";
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	private PacketListener packetListener;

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
			handleSendingPacket(ctx, (Packet)msg, promise);
		}else {
			ctx.write(msg, promise);
		}
	}
	
	/**
	 * The caller's write promise is handed to the listener together with the packet.
	 */
	protected void handleSendingPacket(ChannelHandlerContext ctx, Packet packet,ChannelPromise promise){
		if( packetListener!=null ) {
			packetListener.onSendingPacket(ctx, packet,promise);
		}else {
			logger.warn("unhandled packet :{}", packet);
			ctx.write(packet,promise);
		}
	}
	
	protected void handleReceivedPacket(ChannelHandlerContext ctx, Packet packet){
		if( packetListener!=null ) {
			packetListener.onReciviedPacket(ctx, packet);
		}else {
			logger.warn("unhandled packet :{}", packet);
			ctx.fireChannelRead(packet);
		}
	}
	
	public void setPacketListener(PacketListener packetListener) {
		this.packetListener = packetListener;
	}
	
}

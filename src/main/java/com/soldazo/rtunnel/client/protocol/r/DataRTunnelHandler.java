package com.soldazo.rtunnel.client.protocol.r;

import com.soldazo.rtunnel.buffer.Packet;
import com.soldazo.rtunnel.handler.CommonHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data tunnel side. On activation it sends a control packet carrying the forward info, then passes
 * every received packet to the outbound channel.
 */
public class DataRTunnelHandler extends CommonHandler {
	private final CommonHandler outboundHandler;
	private Logger logger = LoggerFactory.getLogger(DataRTunnelHandler.class);
	private Channel outboundChannel;
	private RClientPipeConfig config;

	public DataRTunnelHandler(CommonHandler outboundHandler, RClientPipeConfig config) {
		this.outboundHandler = outboundHandler;
		this.outboundChannel = outboundHandler.getChannel();
		this.config = config;
	}

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		Packet packet = new Packet(8);
		// 5 = ACK_NEW_TCP_SOCKET
		Packet.setControlPacket(packet, 5, config.getForwardInfo());
		ctx.channel().writeAndFlush(packet);
		if (logger.isDebugEnabled()) {
			logger.debug("write ACK_NEW_TCP_SOCKET packet " + packet);
		}
		// 数据通道的inbound的read有两个触发点，1） 设置inbound handler之后。 2) 数据通道本身激活之后。
		ClientOutboundHandler clientOutboundHandler = (ClientOutboundHandler)outboundChannel.pipeline().last();
		clientOutboundHandler.setDataTunnelReady(true);
	}

	@Override
	public void channelRead0(ChannelHandlerContext ctx, Packet msg) throws Exception {
		// If the outbound channel is gone, the packet is released so its buffer is freed.
		if (outboundChannel != null && outboundChannel.isActive()) {
			outboundChannel.writeAndFlush(msg);
		}else{
			ReferenceCountUtil.release(msg);
		}
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		// Same pacing as ClientOutboundHandler: pause while the outbound channel is unwritable,
		// otherwise ask for the next read.
		if (outboundChannel != null && !outboundChannel.isWritable()) {
			setReadable(false);
		}
		if (readable) {
			if (ctx.channel().isActive()) {
				ctx.channel().read();
			}
		}
	}

	@Override
	public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
		if (this.getChannel().isWritable() && outboundHandler != null && outboundChannel != null) {
			outboundHandler.setReadable(true);
		}
	}

	@Override
	protected Logger log() {
		return logger;
	}
}

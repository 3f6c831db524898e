/*
 * Intercepts Register packets and answers each with a RegisterResponse from the configured
 * registration service. On success the response carries the registered address and infos; on an
 * exception it carries a failure with the exception message. Other messages pass down the
 * pipeline, and so do Register packets when no service is configured.
 */
package com.zentario.stunnel.server;

import com.zentario.common.util.RequestResult;
import com.zentario.stunnel.RegisteredIdentity;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketType;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterServerHandler extends ChannelInboundHandlerAdapter {
	private Logger logger = LoggerFactory.getLogger(RegisterServerHandler.class);
	private ServerTunnelConfig config;
	
	public RegisterServerHandler(ServerTunnelConfig config) {
		this.config = config;
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if(msg instanceof Packet) {
			Packet packet = (Packet) msg;
			if(PacketType.Register.equals(packet.getPacketType())) {
				handleRegister(ctx, (Packet) msg);
				// Returning here keeps a handled Register packet from also being forwarded down
				// the pipeline.
				return;
			}
		}		
		ctx.fireChannelRead(msg);
	}

	private void handleRegister(ChannelHandlerContext ctx, Packet packet) {
		if(config.getRegisterService() != null) {
			try {
				// The packet's payload goes to the service; any exception, including one from a
				// null identity, is caught below and becomes a fail response instead of closing
				// the flow.
				RegisteredIdentity identity = config.getRegisterService().register(packet.getPacket());
				ctx.writeAndFlush(packet.response(PacketType.RegisterResponse, new RequestResult().success().of("address", identity.getAddress()).of("infos", identity.getInfos())));			
			} catch (Exception e) {
				logger.error("error register client {} {}", ctx.channel(), packet, e);
				ctx.writeAndFlush(packet.response(PacketType.RegisterResponse, new RequestResult().fail(e.getMessage())));			
				return;
			}
		} else {
			ctx.fireChannelRead(packet);
		}
	}
}

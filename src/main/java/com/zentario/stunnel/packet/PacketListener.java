package com.zentario.stunnel.packet;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

public interface PacketListener {
	void onSendingPacket(ChannelHandlerContext ctx, Packet packet, ChannelPromise promise);

	void onReciviedPacket(ChannelHandlerContext ctx, Packet packet);
}

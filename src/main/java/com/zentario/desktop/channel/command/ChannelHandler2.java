package com.zentario.desktop.channel.command;

import com.zentario.desktop.core.connection.session.channel.PacketSender;

/**
 * A redirected device: its RDPDR device type, its name, and where it sends its replies.
 */
public interface ChannelHandler2 {
	int getType();

	String getName();

	void setPacketSender(PacketSender packetSender);
}

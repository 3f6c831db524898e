package com.zentario.desktop.core.connection.session.channel;

import com.zentario.desktop.connection.session.OutgoingPacket;

/**
 * Sends a finished packet (from 0 to its end mark) on the channel a device handler belongs to.
 */
public interface PacketSender {
	void send(OutgoingPacket packet) throws Exception;
}

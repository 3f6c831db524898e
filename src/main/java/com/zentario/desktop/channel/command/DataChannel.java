package com.zentario.desktop.channel.command;

import com.zentario.desktop.connection.session.PacketStream;

import java.io.IOException;

/**
 * Takes an I/O request. The reply body goes to the context's output; the status comes back, and
 * STATUS_PENDING (0x103) means the device sends the completion itself later.
 */
public interface DataChannel {
	int enqueue(PacketStream packetStream, ExecContext context) throws IOException;
}

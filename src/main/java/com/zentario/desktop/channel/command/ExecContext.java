package com.zentario.desktop.channel.command;

import com.zentario.desktop.connection.session.PacketStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * One I/O request of a redirected device: the fields of its header, its body, and the buffer its
 * reply body is written to.
 */
public class ExecContext {
	int deviceId;
	int fileId;
	int completionId;
	int majorFunction;
	int minorFunction;
	PacketStream packetStream;
	final ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream();
	final DataOutputStream output = new DataOutputStream(resultBuffer);
}

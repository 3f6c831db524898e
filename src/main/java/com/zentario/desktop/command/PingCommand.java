/*
 * Builds a command that carries one caller-supplied timestamp, encoded after the short type id and
 * version byte.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.IOException;

public class PingCommand extends Command {

	private long timestamp;

	public PingCommand(long timestamp) {
		super(0);
		this.timestamp = timestamp;
	}

	@Override
	public CommandType getType() {
		return CommandType.PING_CMD;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter headerOut = new DataWriter(byteDataOut);

		headerOut.writeShort(getType().getId());
		headerOut.writeByte(version);
		// The long comes from the constructor, not from the clock at encoding time.
		headerOut.writeLong(timestamp);

		headerOut.flush();

		encoded = true;
	}

}

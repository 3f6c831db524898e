/*
 * Starts a buffered command with the type id, version byte and a marked int data length, then
 * writes the given op, whose values the constants name.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;

public class RdpBltCommand extends BufferedCommand {

	public static final int OP_COPY = 0;
	public static final int OP_BLEND = 1;
	public static final int OP_FILL = 2;

	public RdpBltCommand(int op) {
		super(0, 64);
		writeShort(getType().getId());
		writeByte(version);
		markWriteIntDataLen();
		write(op);
	}

	@Override
	public CommandType getType() {
		return CommandType.RDP_BLT;
	}

}

/*
 * Creates an empty buffered command whose header is the type id, the version byte and a marked int
 * data length.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;

public class RailChannelCommand extends BufferedCommand {

	public RailChannelCommand() {
		super(0, 32);
		writeShort(getType().getId());
		writeByte(version);
		markWriteIntDataLen();
	}

	@Override
	public CommandType getType() {
		return CommandType.RAIL_CHANNEL;
	}

}

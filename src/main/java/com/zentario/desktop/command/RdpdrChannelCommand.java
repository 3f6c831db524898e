/*
 * Opens a buffered command by writing its type id and version byte, then marking an int
 * data-length field.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;

public class RdpdrChannelCommand extends BufferedCommand {

	public RdpdrChannelCommand() {
		super(0, 32);
		writeShort(getType().getId());
		writeByte(version);
		markWriteIntDataLen();
	}

	@Override
	public CommandType getType() {
		return CommandType.RDPDR_CHANNEL;
	}

}

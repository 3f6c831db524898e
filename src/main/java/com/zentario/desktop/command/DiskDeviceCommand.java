package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;

import java.io.IOException;

/**
 * Session disk device announced to the client. The bytes are kept as read; they are only passed on.
 */
public class DiskDeviceCommand extends Command {

	public DiskDeviceCommand(byte[] byteData, int len, byte[] metaData, int metaLen) throws IOException {
		super(byteData, len);
	}

	@Override
	public CommandType getType() {
		return CommandType.DISK_DEVICE_COMMAND;
	}

	@Override
	protected void encodeByteData() throws IOException {
		// built from encoded bytes only
	}
}

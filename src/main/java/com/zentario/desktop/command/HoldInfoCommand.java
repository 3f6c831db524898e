package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;

import java.io.IOException;

/**
 * Who holds the control of a shared session. The bytes are kept as read; they are only passed on.
 */
public class HoldInfoCommand extends Command {

	public HoldInfoCommand(byte[] byteData, int len, byte[] metaData, int metaLen) throws IOException {
		super(byteData, len);
	}

	@Override
	public CommandType getType() {
		return CommandType.HOLD_INFO_CMD;
	}

	@Override
	protected void encodeByteData() throws IOException {
		// built from encoded bytes only
	}
}

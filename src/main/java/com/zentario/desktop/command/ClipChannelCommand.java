/*
 * Starts a clipboard channel command with the type id, version 0 and a reserved length slot; bytes
 * written later are counted into that length on encoding.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;

/**
 * Advanced clipboard channel command
 *
 */
public class ClipChannelCommand extends BufferedCommand {

	
	public ClipChannelCommand() {
		super(0, 32);
		
		this.writeShort(getType().getId());
		this.writeByte(version);
		this.markWriteIntDataLen();
	}

	@Override
	public CommandType getType() {
		return CommandType.ADVANCED_CLIP_CHANNEL;
	}

}

package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;

import java.io.IOException;

/**
 * Thumbnail of a key frame of a played record. The bytes are kept as read; they are only passed on.
 */
public class KeyframeThumbnailCommand extends Command {

	public KeyframeThumbnailCommand(byte[] byteData, int len) throws IOException {
		super(byteData, len);
	}

	@Override
	public CommandType getType() {
		return CommandType.KEYFRAME_THUMBNAIL;
	}

	@Override
	protected void encodeByteData() throws IOException {
		// built from encoded bytes only
	}
}

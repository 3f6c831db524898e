/*
 * Sends a text string as a whiteboard command, encoded as the type id, the version and the text
 * written with writeUTF. The bytes are produced once and cached through the encoded flag.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.IOException;

public class WhiteboardCommand extends Command {
	private String text; 

	public WhiteboardCommand(String text) {
		super(0);
		this.text = text;
	}

	@Override
	public CommandType getType() {
		return CommandType.WHITEBOARD_CMD;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter writer = new DataWriter(byteDataOut);
		writer.writeShort(getType().getId());
		writer.writeByte(version);
		writer.writeUTF(text);
		
		writer.flush();
		encoded = true;
	}
}

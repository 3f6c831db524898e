/*
 * Sends a single state string after the type id and version. Encoding writes it once, and
 * restoreMetaData reads it back from the command's own bytes in the same order.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.DataInputStream;
import java.io.IOException;

public class StateCommand extends Command {
	private String state;

	public StateCommand(String state) {
		super(0);
		this.state = state;
	}

	public StateCommand(byte[] byteData, int offset, byte[] metaDataArray,
			int metaDataOffset) throws IOException {
		super(byteData, offset);

		restoreMetaData(metaDataArray, metaDataOffset);
	}

	@Override
	public CommandType getType() {
		return CommandType.STATE_CMD;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (!encoded) {
			DataWriter writer = new DataWriter(byteDataOut);
			writer.writeShort(getType().getId());
			writer.writeByte(version);

			// readUTF on the decode side reads exactly the length-prefixed string produced here,
			// so the two calls must stay paired.
			writer.writeUTF(state);
			writer.flush();
			encoded = true;
		}
	}

	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();
		// read the type
		in.readShort();
		version = in.readByte();

		// decode the main data
		state = in.readUTF();
	}
}

package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <pre>
 * Error that ends the session
 *  ERROR_CMD
 *  ----------------------------------
 *  | 2B Command ID | 1B Version     |
 *  | UTF message                    |
 * </pre>
 */
public class DisconnectCommand extends BufferedCommand {
	private String message;

	public DisconnectCommand(String message) {
		super(0, 32);
		this.message = message;
		this.writeShort(getType().getId());
		this.writeByte(version);
		this.writeUTF(message);
	}

	public DisconnectCommand(byte[] byteData, int len, byte[] metaData, int metaLen) throws IOException {
		super(byteData, len);
		restoreMetaData(metaData, metaLen);
	}

	@Override
	public CommandType getType() {
		return CommandType.ERROR_CMD;
	}

	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		version = in.readByte();
		message = in.readUTF();
	}
}

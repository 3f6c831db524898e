package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <pre>
 * Message shown to the user
 *  MSG_CMD
 *  ----------------------------------
 *  | 2B Command ID | 1B Version     |
 *  | UTF message                    |
 * </pre>
 */
public class MessageCommand extends BufferedCommand {
	/**
	 * writeUTF takes at most 65535 bytes, and a char takes up to 3 of them.
	 */
	public static final int MAX_LENGTH = 65535 / 3;

	private String message;

	public MessageCommand(String message) {
		super(0, 32);
		this.message = message;
		this.writeShort(getType().getId());
		this.writeByte(version);
		this.writeUTF(message);
	}

	public MessageCommand(byte[] byteData, int len, byte[] metaData, int metaLen) throws IOException {
		super(byteData, len);
		restoreMetaData(metaData, metaLen);
	}

	/**
	 * Shortens a text so that it fits one message; null becomes "".
	 */
	public static String truncate(String message) {
		if (message == null) {
			return "";
		}
		return message.length() > MAX_LENGTH ? message.substring(0, MAX_LENGTH) : message;
	}

	@Override
	public CommandType getType() {
		return CommandType.MSG_CMD;
	}

	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		version = in.readByte();
		message = in.readUTF();
	}
}

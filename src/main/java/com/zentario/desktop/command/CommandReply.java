package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.client.delegate.FileTransResult;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.quantize.CommandParser;
import com.zentario.desktop.util.JsonUtils;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <pre>
 * Result of a file transfer request, sent by the client
 *  FILE_TRANS_RESULT
 *  --------------------------------------------------
 *  | 2B Command ID | 1B Version                     |
 *  | UTF result (JSON)                              |
 *  | 4B command length | command bytes (0: none)    |
 * </pre>
 */
public class CommandReply extends Command {
	private FileTransResult result;
	private Command command;

	public CommandReply(byte[] byteData, int len) throws IOException {
		super(byteData, len);
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		version = in.readByte();
		result = JsonUtils.fromJsonOrNull(in.readUTF(), FileTransResult.class);
		int cmdLen = in.readInt();
		if (cmdLen < 0 || cmdLen > in.available()) {
			throw new IOException("Invalid command length: " + cmdLen);
		}
		if (cmdLen > 0) {
			byte[] data = new byte[cmdLen];
			in.readFully(data);
			command = CommandParser.createCommand(data, cmdLen, null, 0);
		}
	}

	@Override
	public CommandType getType() {
		return CommandType.FILE_TRANS_RESULT;
	}

	@Override
	protected void encodeByteData() throws IOException {
		// built from encoded bytes only
	}

	public FileTransResult getResult() {
		return result;
	}

	public Command getCommand() {
		return command;
	}
}

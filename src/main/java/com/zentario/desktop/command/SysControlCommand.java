/*
 * Carries a numeric code and a text payload after the common header. encodeByteData writes the
 * code, then the payload, and restoreMetaData reads them back in that order. decodePayload turns
 * the payload into an object of the requested class through JsonUtils.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.util.JsonUtils;

import java.io.DataInputStream;
import java.io.IOException;

public class SysControlCommand extends Command {
	public static final int SUBTYPE_ONE = 1;
	private int code;
	private String payload;

	public SysControlCommand(int code, String payload) {
		this.code = code;
		this.payload = payload;
	}

	public SysControlCommand(byte[] byteData, int offset) throws IOException {
		super(byteData, offset);

		restoreMetaData(byteData, offset);
	}

	@Override
	public CommandType getType() {
		return CommandType.SysControl;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (!encoded) {
			DataWriter writer = new DataWriter(byteDataOut);
			this.encodeHeader(writer);

			writer.writeInt(code);
			writer.writeUTF(payload);
			writer.flush();

			encoded = true;
		}
	}

	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();
		this.decodeHeader(in);

		// The code is a four-byte int, unlike the short fields of the other commands in this
		// package.
		this.code = in.readInt();
		this.payload = in.readUTF();
	}

	public int getCode() {
		return code;
	}

	public <T> T decodePayload(Class<T> clazz) {
		return JsonUtils.fromJsonOrNull(payload, clazz);
	}
}

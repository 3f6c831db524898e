/*
 * Carries a map of server properties as one JSON string after the common header. Senders fill the
 * map with setProperty, and encoding serializes it once. Received commands parse the string back
 * into a map in restoreMetaData.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.util.JsonUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ServerInfoCommand extends Command {
	private Map<String, Object> properties;

	public ServerInfoCommand() {
		properties = new HashMap<>();
	}

	public ServerInfoCommand(byte[] byteData, int offset) throws IOException {
		super(byteData, offset);

		restoreMetaData(byteData, offset);
	}

	/**
	 * Properties added after encoding are left out, since encodeByteData returns early once
	 * encoded is set.
	 */
	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}

	@Override
	public CommandType getType() {
		return CommandType.SERVER_INFO;
	}

	@Override
	protected void encodeByteData() throws IOException {
		if (!encoded) {
			DataWriter writer = new DataWriter(byteDataOut);
			this.encodeHeader(writer);

			writer.writeUTF(JsonUtils.toJsonValue(properties));
			writer.flush();

			encoded = true;
		}
	}

	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();

		this.decodeHeader(in);

		String content = in.readUTF();
		// Replaces the whole map with the parsed result.
		properties = JsonUtils.parseMap(content);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

}

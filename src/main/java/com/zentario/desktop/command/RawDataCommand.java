/*
 * Wraps an arbitrary byte array as a command. Encoding writes the short type id, an int length and
 * the bytes, with no version byte, and restoreMetaData reads them back in the same order.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Wrapper command for raw data.
 * 
 */
public class RawDataCommand extends Command {

	private byte[] data;
	private int length;

	public RawDataCommand(byte[] data) throws IOException {
		super();
		this.data = data;
		// On this path length always equals the array size.
		this.length = data.length;
	}

	public RawDataCommand(byte[] byteData, int offset) throws IOException {
		super(byteData, offset);
		this.restoreMetaData(byteData, offset);
	}

	@Override
	protected void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter headerOut = new DataWriter(byteDataOut);

		headerOut.writeShort(getType().getId());

		headerOut.writeInt(length);
		headerOut.write(data, 0, length);

		headerOut.flush();

		encoded = true;
	}

	@Override
	public CommandType getType() {
		return CommandType.RAW_DATA;
	}

	@Override
	public void restoreMetaData(byte[] metaData, int metaOffset)
			throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort();

		length = in.readInt();
		// Rejects a negative length or one larger than the bytes left, so a bad length fails with
		// IOException before the array is allocated.
		if (length < 0 || length > in.available()) {
			throw new IOException("Invalid raw data length: " + length);
		}
		data = new byte[length];
		in.read(data, 0, length);
	}

	public byte[] getData() {
		return data;
	}

	public int getLength() {
		return length;
	}

}

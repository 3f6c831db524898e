package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.DataInputStream;
import java.io.IOException;

/***
 * <pre>
 * Size command
 *  SIZE_CMD
 *  -----------------------
 *  | 2B Command ID:      |
 *  | 1B Version          |
 *  | 2B width            |
 *  | 2B height           |
 * </pre>
 */
public class SizeCommand extends Command {
	private int width;
	private int height;

	public SizeCommand(int width, int height) {
		super(0);
		this.width = width;
		this.height = height;
	}

	/**
	 * intDataArray is passed on, but restoreMetaData decodes from this command's own byte data.
	 */
	public SizeCommand(byte[] byteData, int offset, byte[] intDataArray,
			int intDataOffset) throws IOException {
		super(byteData, offset);

		restoreMetaData(intDataArray, intDataOffset);
	}

	@Override
	public CommandType getType() {
		return CommandType.SIZE_CMD;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (!encoded) {
			DataWriter writer = new DataWriter(byteDataOut);
			writer.writeShort(getType().getId());
			writer.writeByte(version);

			// Width comes before height. With the 2-byte id and 1-byte version, the encoded size
			// is 2+1+2+2 = 7 bytes.
			writer.writeShort(width);
			writer.writeShort(height);
			writer.flush();
			encoded = true;
		}
	}

	/**
	 * Decode id and client width and height
	 * 
	 * @throws IOException If an I/O error occurs
	 */
	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();
		// read the type
		in.readShort();
		version = in.readByte();

		// decode the main data
		width = in.readShort();
		// readShort is signed, so a written size above 32767 decodes as negative.
		height = in.readShort();
	}
}

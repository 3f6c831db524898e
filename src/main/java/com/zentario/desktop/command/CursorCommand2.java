package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * <pre>
 * RDP pointer shape
 *  CURSOR_CMD
 *  ---------------------------------------------
 *  | 2B Command ID | 1B Version                |
 *  | 2B x | 2B y | 4B PNG length | PNG bytes   |
 * </pre>
 * A length of 0 carries only the pointer position.
 */
public class CursorCommand2 extends Command {
	private int x;
	private int y;
	private byte[] image;

	public CursorCommand2(byte[] byteData, int len, byte[] metaData, int metaLen) throws IOException {
		super(byteData, len);
		restoreMetaData(metaData, metaLen);
	}

	@Override
	public CommandType getType() {
		return CommandType.CURSOR_CMD;
	}

	@Override
	protected void encodeByteData() throws IOException {
		// built from encoded bytes only
	}

	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		version = in.readByte();
		x = in.readUnsignedShort();
		y = in.readUnsignedShort();
		int len = in.readInt();
		if (len < 0 || len > in.available()) {
			throw new IOException("Invalid cursor data length: " + len);
		}
		if (len > 0) {
			image = new byte[len];
			in.readFully(image);
		}
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public byte[] getImage() {
		return image;
	}
}

/*
 * Describes a screen rectangle with a mode byte and encodes it eagerly in the constructor: type
 * id, version, mode, then x, y, width and height as shorts. restoreMetaData reads the same layout
 * back for received commands.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

public class VncCommand extends BufferedCommand {
	private int x;
	private int y;
	private int width;
	private int height;
	private int mode;

	public VncCommand(int mode, int x, int y, int width, int height) {
		super(0, 32);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.mode = mode;

		writeShort(getType().getId());
		writeByte(version);
		write(mode);
		writeShort(x);
		writeShort(y);
		writeShort(width);
		writeShort(height);
	}

	public VncCommand(byte[] dataBuffer, int dataLen, byte[] metaBuffer, int metaDataLen) throws IOException {
		super(dataBuffer, dataLen);
		restoreMetaData(metaBuffer, metaDataLen);
	}

	@Override
	public CommandType getType() {
		return CommandType.VNC_CMD;
	}

	@Override
	public Rectangle getBounds() {
		return new Rectangle(x, y, width, height);
	}

	@Override
	public boolean isDrawable() {
		return true;
	}

	public int getMode() {
		return mode;
	}

	@Override
	public void restoreMetaData(byte[] bytes, int length) throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		version = in.readByte();
		// read returns the mode as 0 to 255.
		mode = in.read();
		// Read signed, so values over 32767 wrap; for example, 40000 comes back as -25536.
		x = in.readShort();
		y = in.readShort();
		width = in.readShort();
		height = in.readShort();
	}
}

/*
 * Describes a rectangle area with a colour: x, y, width and height as shorts plus an int colour
 * after the id and version header. The value constructor feeds encodeByteData, the byte
 * constructor feeds restoreMetaData, and getBounds reports the rectangle either way.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

public class RectCommand extends Command {

	private int x;
	private int y;
	private int width;
	private int height;
	private int color;

	public RectCommand(int x, int y, int width, int height, int color) {
		super(0);
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.color = color;
	}

	public RectCommand(byte[] byteData, int offset, byte[] metaData,
			int metaOffset) throws IOException {
		super(byteData, offset);
		this.restoreMetaData(metaData, metaOffset);
	}

	@Override
	public CommandType getType() {
		return CommandType.RECT_CMD;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter headerOut = new DataWriter(byteDataOut);

		// Layout is 15 bytes: id 2, version 1, four shorts 8 and the colour int 4.
		headerOut.writeShort(getType().getId());
		headerOut.writeByte(version);

		headerOut.writeShort(x);
		headerOut.writeShort(y);
		headerOut.writeShort(width);
		headerOut.writeShort(height);
		headerOut.writeInt(color);

		headerOut.flush();

		encoded = true;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getColor() {
		return color;
	}

	@Override
	public Rectangle getBounds() {
		// Built fresh from the fields on each call, so callers may modify the returned rectangle.
		return new Rectangle(x, y, width, height);
	}

	@Override
	public boolean isDrawable() {
		return true;
	}

	@Override
	public void restoreMetaData(byte[] metaData, int metaOffset)
			throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		version = in.readByte();

		// readShort sign-extends, so restored coordinates and sizes lie in -32768..32767.
		x = in.readShort();
		y = in.readShort();
		width = in.readShort();
		height = in.readShort();
		color = in.readInt();
	}

}

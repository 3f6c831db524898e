/*
 * Holds a rectangle as x, y, width and height and encodes it after the type id and version byte,
 * writing each value as a short.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.IOException;

public class RdpSetBoundsCommand extends Command {

	private int x;
	private int y;
	private int width;
	private int height;

	public RdpSetBoundsCommand(int x, int y, int width, int height) {
		super();
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public CommandType getType() {
		return CommandType.RDP_SET_BOUNDS;
	}

	@Override
	protected void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter headerOut = new DataWriter(byteDataOut);

		headerOut.writeShort(getType().getId());
		headerOut.writeByte(version);

		headerOut.writeShort(x);
		headerOut.writeShort(y);
		headerOut.writeShort(width);
		headerOut.writeShort(height);

		headerOut.flush();

		encoded = true;
	}

	public int getX() {
		return x;
	}

	/**
	 * Setters change only the fields; once encodeByteData has set encoded, later calls return
	 * early, so changes made after the first encode are not written.
	 */
	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

}

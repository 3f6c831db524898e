/*
 * Carries a cursor rectangle as four shorts after the type id and version. It is either built from
 * values and encoded lazily, or decoded from received bytes. Encoding writes top, left, height,
 * width in that order and restoreMetaData reads them back in the same order, so the two must
 * change together. The setters clear the byte buffer and drop the encoded flag so the next
 * encoding reflects the new geometry.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

/***
 * Cursor geometry
 */
public class CursorCommand extends Command {
	private int top;
	private int left;
	private int height;
	private int width;

	public CursorCommand(int top, int left, int height, int width) {
		super(0);
		this.top = top;
		this.left = left;
		this.height = height;
		this.width = width;
	}

	public CursorCommand(byte[] byteData, int offset, byte[] metaDataArray,
			int metaDataOffset) throws IOException {
		super(byteData, offset);

		restoreMetaData(metaDataArray, metaDataOffset);
	}

	@Override
	public CommandType getType() {
		return CommandType.SSH_CURSOR_CMD;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (!encoded) {
			DataWriter writer = new DataWriter(byteDataOut);
			writer.writeShort(getType().getId());
			writer.writeByte(version);

			writer.writeShort(top);
			writer.writeShort(left);
			writer.writeShort(height);
			writer.writeShort(width);
			writer.flush();
			encoded = true;
		}
	}

	/**
	 * Decode the cursor position and size from the beginning of this
	 * command byte data
	 * 
	 * @throws IOException
	 *             If an I/O error occurs
	 */
	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();
		// read the type
		in.readShort();
		version = in.readByte();

		// readShort is signed, so each value is restored in the range -32768 to 32767.
		top = in.readShort();
		left = in.readShort();
		height = in.readShort();
		width = in.readShort();
	}

	@Override
	public Rectangle getBounds() {
		// Rectangle takes x, y, width, height, so left comes before top and width before height
		// here.
		return new Rectangle(left, top, width, height);
	}

	@Override
	public boolean isDrawable() {
		return true;
	}

	public int getTop() {
		return top;
	}

	public int getLeft() {
		return left;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public void setPosition(int pY, int pX) {
		this.top = pY;
		this.left = pX;

		// Clearing together with resetting encoded makes the next encodeByteData rebuild the bytes
		// from the new values.
		byteDataOut.clear(); // reset

		encoded = false;
	}

	public void setSize(int h, int w) {
		this.height = h;
		this.width = w;

		byteDataOut.clear(); // reset

		encoded = false;
	}
}

/*
 * Places a line of text at a position. Top, left and width as shorts, two single-byte flag values
 * and the text string follow the type id and version. Encoding and restoreMetaData use the same
 * field order, so a change to one needs the same change to the other.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

/***
 * String command
 */
public class StringCommand extends Command {
	private int top;
	private int left;
	private int width;
	private int flagA;
	private int flagB;
	private String text;

	public StringCommand(int top, int left, int width, int flagA, int flagB, String text) {
		super(0);

		this.top = top;
		this.left = left;
		this.width = width;
		this.flagA = flagA;
		this.flagB = flagB;
		this.text = text;
	}

	public StringCommand(byte[] byteData, int offset, byte[] metaDataArray,
			int metaDataOffset) throws IOException {
		super(byteData, offset);
		restoreMetaData(metaDataArray, metaDataOffset);
	}

	@Override
	public CommandType getType() {
		return CommandType.SSH_STRING_CMD;
	}

	@Override
	public Rectangle getBounds() {
		// The height is fixed at 1, so the bounds cover one row of the given width.
		return new Rectangle(left, top, width, 1);
	}
	
	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (!encoded) {
			DataWriter writer = new DataWriter(byteDataOut);
			writer.writeShort(getType().getId());
			writer.writeByte(version);

			writer.writeShort(top);
			writer.writeShort(left);
			writer.writeShort(width);
			writer.write(flagA);
			writer.write(flagB);
			writer.writeUTF(text);
			
			writer.flush();
			encoded = true;
		}
	}

	@Override
	public boolean isDrawable() {
		return true;
	}
	
	/**
	 * Decode position, width, flags and text from the beginning of this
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

		top = in.readShort();
		left = in.readShort();
		width = in.readShort();
		// read returns one unsigned byte in 0 to 255, or -1 if the stream has ended, unlike the
		// signed shorts above.
		flagA = in.read();
		flagB = in.read();
		text = in.readUTF();
	}

	public int getFlagB() {
		return flagB;
	}

	public int getLeft() {
		return left;
	}

	public int getFlagA() {
		return flagA;
	}

	public int getWidth() {
		return width;
	}

	public String getText() {
		return text;
	}

	public int getTop() {
		return top;
	}
}

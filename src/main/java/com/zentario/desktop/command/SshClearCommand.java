/*
 * Describes an area plus a mode. The constructor and the byte layout take y before x and height
 * before width, so callers must pass arguments in that order. restoreMetaData reads the same order
 * back after the id and version.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

public class SshClearCommand extends Command {

	private int y;
	private int x;
	private int height;
	private int width;
	private int mode;

	public SshClearCommand(int y, int x, int height, int width, int mode) {
		super(0);
		this.y = y;
		this.x = x;
		this.height = height;
		this.width = width;
		this.mode = mode;
	}

	public SshClearCommand(byte[] byteData, int offset, byte[] metaData,
			int metaOffset) throws IOException {
		super(byteData, offset);
		this.restoreMetaData(metaData, metaOffset);
	}

	@Override
	public CommandType getType() {
		return CommandType.SSH_CLEAR;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter headerOut = new DataWriter(byteDataOut);

		headerOut.writeShort(getType().getId());
		headerOut.writeByte(version);

		headerOut.writeShort(y);
		headerOut.writeShort(x);
		headerOut.writeShort(height);
		headerOut.writeShort(width);
		// Mode goes out as a single byte through write.
		headerOut.write(mode);

		headerOut.flush();

		encoded = true;
	}

	@Override
	public Rectangle getBounds() {
		// Rectangle takes x first, reordering the stored y, x, height and width.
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

		y = in.readShort();
		x = in.readShort();
		height = in.readShort();
		width = in.readShort();
		// readByte is signed, so the restored mode always lies in -128..127.
		mode = in.readByte();
	}

}

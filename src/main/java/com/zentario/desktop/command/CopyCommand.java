package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * <pre>
 * Copy a screen area
 *  COPY_CMD
 *  -----------------------------------
 *  | 2B Command ID | 1B Version      |
 *  | 2B srcX | 2B srcY | 2B w | 2B h |
 *  | 2B destX | 2B destY             |
 * </pre>
 */
public class CopyCommand extends RegionCommand {
	private int srcX;
	private int srcY;
	private int width;
	private int height;
	private int destX;
	private int destY;

	public CopyCommand(int srcX, int srcY, int width, int height, int destX, int destY) {
		super(0, 16);
		this.srcX = srcX;
		this.srcY = srcY;
		this.width = width;
		this.height = height;
		this.destX = destX;
		this.destY = destY;
	}

	public CopyCommand(byte[] byteData, int len, byte[] metaData, int metaLen) throws IOException {
		super(byteData, len);
		restoreMetaData(metaData, metaLen);
	}

	@Override
	public CommandType getType() {
		return CommandType.COPY_CMD;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}
		DataWriter writer = new DataWriter(byteDataOut);
		writer.writeShort(getType().getId());
		writer.writeByte(version);
		writer.writeShort(srcX);
		writer.writeShort(srcY);
		writer.writeShort(width);
		writer.writeShort(height);
		writer.writeShort(destX);
		writer.writeShort(destY);
		writer.flush();
		encoded = true;
	}

	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		version = in.readByte();
		srcX = in.readShort();
		srcY = in.readShort();
		width = in.readShort();
		height = in.readShort();
		destX = in.readShort();
		destY = in.readShort();
	}

	public Rectangle getSourceRect() {
		return new Rectangle(srcX, srcY, width, height);
	}

	public Rectangle getSourceBounds() {
		return getSourceRect();
	}

	/**
	 * The destination area.
	 */
	@Override
	public Rectangle getBounds() {
		return new Rectangle(destX, destY, width, height);
	}

	@Override
	public boolean isDrawable() {
		return true;
	}

	@Override
	public int getPriority() {
		return 0;
	}

	@Override
	public int getIndex2() {
		return 0;
	}

	@Override
	public List<Rectangle> getRegions() {
		return Collections.singletonList(getBounds());
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public int getSpan() {
		return 0;
	}

	@Override
	public int compareTo(RegionCommand o) {
		return 0;
	}
}

package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * <pre>
 * An image placed on the screen
 *  JPEG_CMD
 *  ------------------------------------------------------
 *  | 2B Command ID | 1B Version                         |
 *  | 2B x | 2B y | 2B w | 2B h | 4B data length        |
 *  | tiles: 2B x | 2B y | 4B length | JPEG bytes        |
 * </pre>
 * Frames sort top to bottom, then left to right.
 */
public class Frame extends RegionCommand {
	private int x;
	private int y;
	private int width;
	private int height;
	private ImageChunker chunker;

	public Frame(int x, int y, ImageChunker chunker) {
		super(0);
		this.x = x;
		this.y = y;
		this.chunker = chunker;
		this.width = chunker.getWidth();
		this.height = chunker.getHeight();
	}

	public Frame(byte[] byteData, int len, byte[] metaData, int metaLen) throws IOException {
		super(byteData, len);
		restoreMetaData(metaData, metaLen);
	}

	@Override
	public CommandType getType() {
		return CommandType.JPEG_CMD;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}
		byte[] data = chunker.encode("jpeg");
		if (data == null) {
			throw new IOException("encode image failed");
		}
		DataWriter writer = new DataWriter(byteDataOut);
		writer.writeShort(getType().getId());
		writer.writeByte(version);
		writer.writeShort(x);
		writer.writeShort(y);
		writer.writeShort(width);
		writer.writeShort(height);
		writer.writeInt(data.length);
		writer.write(data);
		writer.flush();
		encoded = true;
	}

	@Override
	public void restoreMetaData(byte[] arr, int offset) throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		version = in.readByte();
		if (version > 0) {
			in.readUTF();
		}
		x = in.readShort();
		y = in.readShort();
		width = in.readShort();
		height = in.readShort();
	}

	/**
	 * The pixels of a frame built from an image; null for a frame parsed from bytes.
	 */
	public BufferedImage getImage() {
		return chunker != null ? chunker.getImage() : null;
	}

	@Override
	public Rectangle getBounds() {
		return new Rectangle(x, y, width, height);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public synchronized void free() {
		super.free();
		if (chunker != null) {
			chunker.release();
		}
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
		Rectangle b = o.getBounds();
		return y != b.y ? Integer.compare(y, b.y) : Integer.compare(x, b.x);
	}
}

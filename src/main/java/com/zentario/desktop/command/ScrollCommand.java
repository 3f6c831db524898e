/*
 * Describes a scroll as eight shorts after the type id and version: target position, source
 * position, the size of the moved area and a bounding position. Instances are built from values
 * and encoded lazily, or rebuilt from received bytes by restoreMetaData.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;

/***
 * scroll command
 */
public class ScrollCommand extends Command {
	private int sourceLeft;
	private int sourceTop;
	private int height;
	private int width;
	private int top;
	private int left;
	private int targetLeft;
	private int targetTop;

	public ScrollCommand(int sourceLeft, int sourceTop, int height, int width,
			int top, int left, int targetLeft, int targetTop) {
		super(0);
		this.sourceLeft = sourceLeft;
		this.sourceTop = sourceTop;
		this.height = height;
		this.width = width;
		this.top = top;
		this.left = left;
		this.targetLeft = targetLeft;
		this.targetTop = targetTop;
	}

	public ScrollCommand(byte[] byteData, int offset, byte[] metaDataArray,
			int metaDataOffset) throws IOException {
		super(byteData, offset);

		restoreMetaData(metaDataArray, metaDataOffset);
	}

	@Override
	public CommandType getType() {
		return CommandType.SSH_SCROLL;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (!encoded) {
			DataWriter writer = new DataWriter(byteDataOut);
			writer.writeShort(getType().getId());
			writer.writeByte(version);

			// The wire order starts with the target coordinates rather than following the
			// constructor's parameter order, and restoreMetaData must read in this same order.
			writer.writeShort(targetLeft);
			writer.writeShort(targetTop);
			writer.writeShort(sourceLeft);
			writer.writeShort(sourceTop);
			writer.writeShort(height);
			writer.writeShort(width);
			writer.writeShort(top);
			writer.writeShort(left);
			writer.flush();
			encoded = true;
		}
	}

	@Override
	public Rectangle getBounds() {
		// Bounds combine top and left with the moved area's width and height, not the source or
		// target position.
		return new Rectangle(left, top, width, height);
	}

	@Override
	public boolean isDrawable() {
		return true;
	}

	/**
	 * Decode id and destination left, top; source left, top; paint height,
	 * width, and bounds new bounds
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

		// decode the other properties
		targetLeft = in.readShort();
		targetTop = in.readShort();
		sourceLeft = in.readShort();
		sourceTop = in.readShort();
		// Signed shorts, so each value comes back in the range -32768 to 32767.
		height = in.readShort();
		width = in.readShort();

		top = in.readShort();
		left = in.readShort();
	}

}

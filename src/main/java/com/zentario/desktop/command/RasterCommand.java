/*
 * Describes a drawing operation by op code and cache id. The constructors write a header of type
 * id, version byte, a marked int data length and three op values. restoreMetaData reads that
 * header back and then, depending on op and cache id, pulls the drawing bounds out of the
 * remaining bytes. getBounds, isReducible and getCacheOp derive their answers from the op, the
 * cache id and those bounds.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.connection.session.CachedFont;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RasterCommand extends BufferedCommand {

	public static final int OP_NONE = 0x00;
	public static final int OP_LINE = 0x01;
	public static final int OP_RECT = 0x02;
	public static final int OP_SCREEN = 0x03;
	public static final int OP_CACHE = 0x04;
	public static final int OP_PATTERN = 0x05;
	public static final int OP_BITMAP = 0x06;
	public static final int OP_MISC = 0x07;
	/**
	 * The two ALT constants share their values with OP_PATTERN and OP_BITMAP; they are matched
	 * against cacheId when op is OP_NONE.
	 */
	public static final int OP_PATTERN_ALT = 0x05;
	public static final int OP_BITMAP_ALT = 0x06;
	public static final int OP_ALT_TWELVE = 0x0c;

	/** Op-code for this command */
	private int op;

	/** Type code for this command, depends on op-code type */
	protected int cacheId;

	/** Command bounds, with width/height */
	protected int x, y, width, height;

	/**
	 * Held only through its accessors; no method here writes it out or reads it from bytes.
	 */
	protected int sequence;

	/** Sub-command list */
	protected List<CachedFont> subCommands;

	public RasterCommand(int version, int op, int cacheId, int cacheIndex) {
		super(version, 32);
		this.op = op;
		this.cacheId = cacheId;
		writeShort(getType().getId());
		writeByte(version);
		markWriteIntDataLen();
		write(op);
		write(cacheId);
		// The cache index is written but not kept in a field; restoreMetaData reads and discards
		// it.
		write(cacheIndex);
	}

	public RasterCommand(int op, int cacheId, int cacheIndex) {
		this(0, op, cacheId, cacheIndex);
	}

	public RasterCommand(byte[] byteData, int offset, byte[] metaData,
			int metaOffset) throws IOException {
		super(byteData, offset);
		this.restoreMetaData(metaData, metaOffset);
	}

	@Override
	public CommandType getType() {
		return CommandType.RASTER_CMD;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public Rectangle getBounds() {
		// For a bitmap with cache id 1 the size grows by one each way: bounds restored from x 10
		// and right 19 have width 9, which is reported here as 10.
		if (op == OP_BITMAP && getCacheOp() == 1) {
			return new Rectangle(x, y, width + 1, height + 1);
		}
		return new Rectangle(x, y, width, height);
	}

	@Override
	public boolean isDrawable() {
		return true;
	}

	@Override
	public boolean isReducible() {
		// && binds tighter than ||, so this is false for any OP_CACHE, and for OP_BITMAP or
		// OP_MISC when cacheId is 0; OP_BITMAP with cacheId 1 stays reducible.
		return !(op == OP_CACHE || cacheId == 0 && (op == OP_BITMAP || op == OP_MISC));
	}

	@Override
	public int getCacheOp() {
		switch (op) {
		case OP_CACHE:
		case OP_BITMAP:
			return cacheId;
		default:
			return -1;
		}
	}

	@Override
	public void restoreMetaData(byte[] metaData, int metaOffset)
			throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort(); // cmd id
		version = in.readByte();

		in.readInt(); // data len
		op = in.read();
		cacheId = in.read();
		// Cache index byte, not stored.
		in.read();

		switch (op) {
		case OP_NONE:
			switch (cacheId) {
			case OP_BITMAP_ALT:
			case OP_PATTERN_ALT:
				in.readInt();
				in.readShort();
				x = in.readShort();
				y = in.readShort();
				width = in.readShort();
				height = in.readShort();
				break;
			case OP_ALT_TWELVE:
				x = in.readShort();
				y = in.readShort();
				width = in.readShort();
				height = in.readShort();
				break;
			}
			break;
		case OP_CACHE:
			in.readInt();
			x = in.readShort();
			y = in.readShort();
			width = in.readShort();
			height = in.readShort();
			break;
		case OP_BITMAP:
			if (cacheId == 1) {
				// Version 2 and above carry 13 extra bytes before the common 8-byte skip and the
				// four edge shorts.
				if (version >= 2) {
					in.skip(5); // header
					in.skip(8); // background, foreground
				}
				in.skipBytes(8);
				int x = in.readShort();
				int y = in.readShort();
				int right = in.readShort();
				int bottom = in.readShort();
				// The edges are turned into a size; these locals shadow the x and y fields until
				// setBounds assigns them.
				setBounds(x, y, right - x, bottom - y);
			}
			break;
		case OP_LINE:
		case OP_PATTERN:
			in.readInt();
			int left, top, right, bottom; // line endpoints
			int b;
			left = in.readShort();
			top = in.readShort();
			right = in.readShort();
			bottom = in.readShort();
			// normalize so that left/top is the smaller coordinate
			b = left < right ? left : right;
			right = left > right ? left : right;
			left = b;
			b = top < bottom ? top : bottom;
			bottom = top > bottom ? top : bottom;
			top = b;
			setBounds(left, top, right - left, bottom - top);
			break;
		case OP_SCREEN:
			// One leading byte and the two shorts between y and width are skipped, not kept.
			in.read();
			x = in.readShort();
			y = in.readShort();
			in.readShort();
			in.readShort();
			width = in.readShort();
			height = in.readShort();
			break;
		default:
			break;
		}
	}

	public int getOp() {
		return op;
	}

	public int getCacheId() {
		return cacheId;
	}

	public void addSubCommand(CachedFont subCommand) {
		// Created lazily; getSubCommands does the same, so it never returns null.
		if (subCommands == null) {
			subCommands = new ArrayList<CachedFont>();
		}
		subCommands.add(subCommand);
	}

	public List<CachedFont> getSubCommands() {
		if (subCommands == null) {
			subCommands = new ArrayList<CachedFont>();
		}
		return subCommands;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

}

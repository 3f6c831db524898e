/*
 * Packs several frames or palette tiles into one drawable command. The command lists on-screen
 * destination rectangles and, depending on compressMode, carries either one JPEG strip (mode 2) or
 * palette-coded tile data (mode 3). The list constructors collect the frames and call layoutTiles,
 * which places the tiles left to right in a single strip and, for mode 2, copies their pixels into
 * one image. encodeByteData writes the header, the destination rectangles and the mode-specific
 * body; restoreMetaData reads back the header, the rectangles and, for mode 2, the source
 * rectangles and strip size. In mode 3, the entries are released once their bytes are written.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.cmdstats.TileLayout;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.desktop.quantize.IndexedPalette;
import com.zentario.desktop.util.ImageCodec;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.cache2.CloudPaletteAllocator;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TileCommand extends RegionCommand {
	protected int compressMode;
	protected List<Frame> images;
	protected List<Rectangle> sourceRects;
	protected List<Rectangle> destRects;
	protected BufferedImage image;
	protected int width;
	protected int height;
	protected float quality = 0.5f;

	protected IndexedPalette palette;

	protected int tileType;
	protected List<TileEntry> entries;

	/**
	 * Tile edge used only for the size hint passed to the superclass: 16 * 16 * 2 = 512 per input
	 * item.
	 */
	private static final int BLOCK_SIZE = 16;
	private boolean imageSet;

	@Override
	public CommandType getType() {
		return CommandType.TILE_CMD;
	}

	public TileCommand() {
		super(2);
	}

	public TileCommand(List<? extends Command> commands, float quality, int compress) {
		// The hint is 512 per command, so 10 commands give 5120. Mode 4 is folded into mode 2
		// before it is stored.
		super(2, commands.size() * BLOCK_SIZE * BLOCK_SIZE * 2);
		if (compress == 4) {
			compress = 2;
		}
		this.compressMode = compress;
		this.tileType = -1;

		this.images = new ArrayList<Frame>(commands.size());
		// Only Frame instances are kept, so images can be shorter than the input list.
		for (int i = 0; i < commands.size(); i++) {
			Command c = commands.get(i);
			if (c instanceof Frame) {
				images.add((Frame) c);
			}
		}

		this.quality = quality;
		layoutTiles();
	}

	public TileCommand(List<TileEntry> entries, IndexedPalette palette) {
		super(2, entries.size() * BLOCK_SIZE * BLOCK_SIZE * 2);
		this.compressMode = 3;
		this.palette = palette;
		// tileType holds the palette's used color count. When it is exactly 1, layoutTiles merges
		// the rectangles and writeTiles leaves out the tile data.
		this.tileType = palette.getUsedCount();
		this.entries = entries;

		this.images = new ArrayList<Frame>(entries.size());
		for (int i = 0; i < entries.size(); i++) {
			TileEntry tile = entries.get(i);
			this.images.add(tile.tile);
		}

		layoutTiles();
	}

	/**
	 * Takes a strip and rectangle lists that are already laid out, as given; no layout runs.
	 */
	public TileCommand(int compressMode, float quality, List<Rectangle> sourceRects, List<Rectangle> destRects, BufferedImage tiles, int width, int height) {
		super(2);
		this.compressMode = compressMode;
		this.sourceRects = sourceRects;
		this.destRects = destRects;
		this.image = tiles;
		this.width = width;
		this.height = height;
		this.quality = quality;
	}

	public TileCommand(byte[] dataBuffer, int dataLen, byte[] metaBuffer, int metaDataLen) throws IOException {
		super(dataBuffer, dataLen);
		restoreMetaData(metaBuffer, metaDataLen);
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}

		DataWriter writer = new DataWriter(byteDataOut);
		writer.writeShort(getType().getId());
		writer.writeByte(version);
		writer.writeByte(compressMode);

		// The rectangle count goes out as one byte, so more than 255 rectangles aborts the encode
		// with a RuntimeException.
		int n = destRects.size();
		if (n > 0xff) {
			throw new RuntimeException("dest bounds too more: " + n + ">" + 0xff);
		}
		writer.writeByte(n);

		for (int i = 0; i < n; i++) {
			Rectangle r = destRects.get(i);
			// Coordinates go out as shorts but are decoded unsigned, in the range 0 to 65535.
			writer.writeShort(r.x);
			writer.writeShort(r.y);
			writer.writeShort(r.width);
			writer.writeShort(r.height);
		}

		if (compressMode == 2) {
			for (int i = 0; i < n; i++) {
				Rectangle r = sourceRects.get(i);
				writer.writeShort(r.x);
				writer.writeShort(r.y);
				writer.writeShort(r.width);
				writer.writeShort(r.height);
			}
			writer.writeShort(width);
			writer.writeShort(height);

			// count is the byte total before the four-byte length placeholder. The length computed
			// afterwards leaves out that placeholder: for example, 40 before and 1040 after gives
			// 996.
			int count = writer.getCountInt();
			// data len & data
			writer.writeInt(0);
			ImageCodec.writeJpeg(image, quality, writer);
			writeInt(count, (writer.getCountInt() - count - 4));
		} else if (compressMode == 3) {
			// writeTiles writes the color table and the tile bytes, then releases every entry.
			writeTiles(writer, palette, destRects, entries);
		} else {
			// Any other mode fails after the header bytes have already been written.
			throw new RuntimeException("compressMode is invalid: " + compressMode);
		}

		writer.flush();
		encoded = true;
	}

	@Override
	public void restoreMetaData(byte[] bytes, int length) throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		version = in.readByte();
		compressMode = in.readByte();

		// Read unsigned, 0 to 255, matching the single count byte that was written.
		int n = in.readUnsignedByte();
		this.destRects = new ArrayList<Rectangle>(n);
		for (int i = 0; i < n; i++) {
			Rectangle r = new Rectangle();
			r.x = in.readUnsignedShort();
			r.y = in.readUnsignedShort();
			r.width = in.readUnsignedShort();
			r.height = in.readUnsignedShort();
			this.destRects.add(r);
		}

		if (compressMode == 2) {
			this.sourceRects = new ArrayList<Rectangle>(n);
			for (int i = 0; i < n; i++) {
				Rectangle r = new Rectangle();
				r.x = in.readUnsignedShort();
				r.y = in.readUnsignedShort();
				r.width = in.readUnsignedShort();
				r.height = in.readUnsignedShort();
				this.sourceRects.add(r);
			}

			this.width = in.readUnsignedShort();
			this.height = in.readUnsignedShort();
			this.tileType = -1;
		} else if (compressMode == 3) {
			// The first byte of the mode 3 body is the palette's color count, which the palette
			// constructor also keeps in tileType.
			tileType = in.readUnsignedByte();
		}
	}

	/**
	 * destRects take each frame's bounds. sourceRects form one row: tile i starts at the summed
	 * widths of the tiles before it, with y 0. The strip is as wide as all the widths together and
	 * as tall as the tallest tile. For example, sizes 16x16, 32x16 and 16x8 give sources at x 0,
	 * 16 and 48 and a 64x16 strip.
	 */
	protected void layoutTiles() {
		int w = 0;
		int h = 0;
		int x = 0;
		int y = 0;
		int ph = 0;
		int n = images.size();
		sourceRects = new ArrayList<Rectangle>(n);
		destRects = new ArrayList<Rectangle>(n);
		for (int i = 0; i < n; i++) {
			Frame image = images.get(i);
			Rectangle r = new Rectangle(image.getBounds());
			destRects.add(r);
		}

		if (tileType == 1) {
			// TileLayout.mergeRectangles replaces the list, with every limit at Integer.MAX_VALUE,
			// and n follows the merged count.
			destRects = TileLayout.mergeRectangles(destRects, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
			n = destRects.size();
		}

		for (int i = 0; i < destRects.size(); i++) {
			Rectangle r = destRects.get(i);
			w = r.width;
			h = r.height;
			Rectangle sourceRect = new Rectangle(x, y, w, h);
			sourceRects.add(sourceRect);
			x += w;

			ph = Math.max(ph, sourceRect.height);
		}

		this.width = x;
		this.height = ph;

		if (compressMode == 2) {
			// The strip copies the first frame's image type, so at least one frame is required.
			image = new BufferedImage(width, height, images.get(0).getImage().getType());
			WritableRaster r2 = image.getRaster();
			for (int i = 0; i < n; i++) {
				Frame img = images.get(i);
				Rectangle bounds = sourceRects.get(i);
				// Each frame's raster must be backed by an int array. Its whole array is copied
				// into that frame's source rectangle.
				int[] data = ((DataBufferInt) img.getImage().getRaster().getDataBuffer()).getData();
				r2.setDataElements(bounds.x, bounds.y, bounds.width, bounds.height, data);
			}
		} else {
			image = null;
		}
	}

	protected void drawTile(Graphics2D g2, Frame image, Rectangle r) {
		g2.drawImage(image.getImage(), r.x, r.y, null);
	}

	/**
	 * Writes the color count as a byte and each color with writeMedium. Then, unless there is
	 * exactly one color, it writes every entry's buffered bytes in list order. All entries are
	 * released at the end, even in the one-color case.
	 */
	protected void writeTiles(OutputStream out, IndexedPalette palette, List<Rectangle> rects,
			List<TileEntry> entries) throws IOException {
		DataWriter writer = new DataWriter(out);
		writer.writeByte(palette.getUsedCount());
		for (int i = 0; i < palette.getUsedCount(); i++) {
			writer.writeMedium(palette.getColor(i));
		}

		if (palette.getUsedCount() != 1) {
			int size = entries.size();
			for (int i = 0; i < size; i++) {
				TileEntry entry = entries.get(i);
				writer.write(entry.buffer.getBuffer(), 0, entry.buffer.size());
			}
		}

		int i = 0;
		int size = entries.size();
		for (i = 0; i < size; i++) {
			TileEntry entry = entries.get(i);
			entry.release();
		}
	}

	// One bit per pixel, set where the pixel is non-zero, eight pixels per byte, most significant bit first;
	// every row starts on a new byte.
	protected static byte[] encodeBitmap(IndexedPalette palette, int w, int h, byte[] pixels) throws IOException {
		ByteArrayOutputStream array = new ByteArrayOutputStream(128);
		DataWriter writer = new DataWriter(array);

		int count = w;
		int total = h;
		int zeroValue = 0;
		// The width rounded down to a multiple of 8. For example, w 13 gives 8: one full byte,
		// then a tail byte holding 5 pixels in its top bits.
		int request = count - count % 8;

		for (int y = 0; y < total; ++y) {
			int byteValue = 0x00;
			int bitValue = 0x80;
			int pixelIndex = y * w;

			int x = 0;
			for (; x < request; x += 8) {
				int index = 0;
				// Counts the leading zero pixels of the group. The post-increment also steps past
				// the first non-zero pixel, so the loop below starts at the pixel after it.
				while ((index < 8) && pixels[pixelIndex++] == zeroValue) {
					index++;
				}
				if (index == 8) { // 8 0s
					writer.write(0); // write a zero byte
				} else { // read the remain
					// The first non-zero pixel at position index sets bit 0x80 >> index; for
					// example, index 2 gives 0x20, and the later pixels fill the lower bits.
					bitValue = 0x80 >> index;
					byteValue = bitValue;
					index++;
					while (index < 8) { // remaining pixels of the group
						bitValue >>= 1;
						if (pixels[pixelIndex++] != zeroValue) {
							byteValue |= bitValue;
						}
						index++;
					}
					writer.write(byteValue);
				}
			}

			if (x < count) {
				bitValue = 0x80;
				byteValue = 0x00;
				do {
					if (pixels[pixelIndex++] != zeroValue) {
						byteValue |= bitValue;
					}
					bitValue >>= 1;
				} while (++x < count);
				writer.write(byteValue);
			}
		}

		return array.toByteArray();
	}

	/**
	 * These overrides report the strip height, the strip width, compressMode and tileType under
	 * the base class's accessor names.
	 */
	@Override
	public int getPriority() {
		return height;
	}

	@Override
	public int getIndex2() {
		return width;
	}

	@Override
	public List<Rectangle> getRegions() {
		return destRects;
	}

	@Override
	public int getDepth() {
		return this.compressMode;
	}

	public IndexedPalette getPalette() {
		return palette;
	}

	@Override
	public int getSpan() {
		return this.tileType;
	}

	/**
	 * Pairs a tile frame with pooled resources. release returns each resource to its allocator
	 * once and nulls the field, so repeated calls do nothing.
	 */
	public static class TileEntry {
		public Frame tile;
		public IndexedPalette palette;
		public byte[] data;
		public ExpandableByteBuffer buffer;

		public TileEntry(Frame tile, IndexedPalette palette, byte[] data) {
			this.tile = tile;
			this.palette = palette;
			this.data = data;
		}

		public TileEntry(Frame tile, IndexedPalette palette, byte[] data, ExpandableByteBuffer buffer) {
			this.tile = tile;
			this.palette = palette;
			this.data = data;
			this.buffer = buffer;
		}

		public synchronized void release() {
			if (palette != null) {
				CloudPaletteAllocator.release(palette);
				palette = null;
			}

			if (data != null) {
				ByteArrayAllocator.release(data);
				data = null;
			}

			if (buffer != null) {
				buffer.release();
				buffer = null;
			}
		}
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
		this.imageSet = true;
	}

	@Override
	public Rectangle getBounds() {
		return new Rectangle();
	}

	@Override
	public boolean isDrawable() {
		return true;
	}

	@Override
	public synchronized void free() {
		super.free();
		if (image != null) {
			image = null;
		}
	}

	public int compareByMode(RegionCommand c) {
		// Higher modes sort first: a mode 3 command compared with a mode 2 one gives 2 - 3 = -1.
		// Commands that are not TileCommands compare as equal.
		if (c instanceof TileCommand) {
			return ((TileCommand) c).compressMode - this.compressMode;
		}
		return 0;
	}

	@Override
	public int compareTo(RegionCommand o) {
		return compareByMode(o);
	}

}

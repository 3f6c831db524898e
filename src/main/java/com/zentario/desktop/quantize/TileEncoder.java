/*
 * Turns image tiles into drawing commands. Each tile is first mapped to a palette-indexed byte
 * image. Tiles with few, well-separated colors are encoded by encodeTile into a compact row-run
 * format. Tiles that fail any check fall back to JPEG-backed TileCommands, sent in chunks. Pooled
 * byte arrays and palettes change owner between encodeTilesGrouped and encodeTile. Scratch
 * buffers, color sets, histograms and a TileInfo pool are held in fields, so an instance can serve
 * only one encoding call at a time.
 */
package com.zentario.desktop.quantize;

import com.zentario.desktop.api.cache.ColorScheme;
import com.zentario.desktop.api.cache.ImageQuality;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.cache2.CloudPaletteAllocator;
import com.zentario.desktop.cmdstats.HistogramUtil;
import com.zentario.desktop.command.Frame;
import com.zentario.desktop.command.RegionCommand;
import com.zentario.desktop.command.TileCommand;
import com.zentario.desktop.command.TileCommand.TileEntry;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.desktop.quantize.IndexedPalette.PaletteEntry;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TileEncoder {

	public static final int OFFSET_0 = 0;
	public static final int OFFSET_32 = 32;
	public static final int OFFSET_64 = 64;
	public static final int OFFSET_96 = 96;
	public static final int OFFSET_128 = 128;
	public static final int OFFSET_160 = 160;
	public static final int OFFSET_192 = 192;
	public static final int OFFSET_208 = 208;
	public static final int OFFSET_224 = 224;
	public static final int ROW_INDEX_MASK = 0x1F;
	public static final int ROW_LENGTH = 32;
	private static final Logger LOG = LoggerFactory.getLogger(TileEncoder.class);
	/**
	 * Read once when the encoder is built, so changing the log level later does not switch the
	 * debug size checks in encodeTiles on or off.
	 */
	private boolean debugEnabled = LOG.isDebugEnabled();

	/**
	 * Recycles per-color TileInfo objects, whose 32x32 grids are costly to allocate; encodeTile
	 * returns every one it takes.
	 */
	private TileInfoPool tilePool = new TileInfoPool(1024);
	private Line scratchLine = new Line();

	/**
	 * Shared all-zero source used with arraycopy to clear 32-byte arrays; it must never be written
	 * to.
	 */
	private static byte[] emptyRow = new byte[32];

	private byte[] spareRowA = new byte[32];
	private byte[] spareRowB = new byte[32];
	/**
	 * Distinct color count per tile row, filled by countColorsPerRow and read by encodeBitTiles to
	 * skip rows with two or fewer colors.
	 */
	private byte[] rowColorCounts = new byte[32];
	private byte[] spareRowC = new byte[32];


	private int reduceLevel = 2;
	private boolean useColorGrouping = true;
	private boolean paletteReduce = false;
	private boolean splashMode = false;

	/**
	 * Byte budget handed to encodeTile for tiles with three or more colors; three bytes per
	 * palette color are taken from it before row data.
	 */
	private int maxBlockSize = 600;
	/**
	 * Capacity requested for each tile palette, and for the reduced palette that replaces it.
	 */
	private int colorLimit = 96;
	/**
	 * Tiles whose final palette uses more colors than this are rejected by encodeTile and sent as
	 * JPEG.
	 */
	private int maxPaletteColors = 48;

	/**
	 * Palette reduction is only tried when the used color count is above the minimum and at most
	 * the maximum, so 13 to 100 colors by default.
	 */
	private int reduceMinColors = 12;
	private int reduceMaxColors = 100;

	private boolean highQuality = false;
	private ImageQuality imageQuality = new ImageQuality(ColorScheme.HIGH_COLOR, 5);
	/**
	 * Tiles per JPEG TileCommand; the large size is used when highQuality is set, and the setters
	 * can only lower these caps.
	 */
	private int tileChunkSize = 80;
	private int largeTileChunkSize = 240;

	public TileEncoder() { }

	public void setUseColorGrouping(boolean useColorGrouping) {
		this.useColorGrouping = useColorGrouping;
	}

	public void setHighQuality(boolean highQuality) {
		this.highQuality = highQuality;
	}

	public void setReduceLevel(int reduceLevel) {
		this.reduceLevel = reduceLevel;
	}

	/**
	 * Only HIGH_COLOR applies a preset; the other schemes keep the current limits. Because the
	 * preset reads highQuality, setHighQuality must be called first for it to take effect.
	 */
	public void setImageQuality(ImageQuality imageQuality) {
		this.imageQuality = imageQuality;
		switch (imageQuality.colorScheme) {
		case HIGH_COLOR:
			applyQualityPreset(imageQuality.qualityLevel);
			break;
		case COLOR_256:
			break;
		case GRAY_SCALE:
			break;
		case TRUE_COLOR:
			break;
		default:
			throw new RuntimeException("unsupported color scheme: " + imageQuality.colorScheme);
		}
	}

	/**
	 * Maps the quality level to block budget, reduction and color limits. Example: level 5 without
	 * highQuality gives budget 300, reduction on, colorLimit 64 and maxPaletteColors 32. Levels 9
	 * and above give the largest budget, 400.
	 */
	private void applyQualityPreset(int qualityLevel) {
		if (highQuality) {
			if (qualityLevel < 3) {
				maxBlockSize = 150;
				paletteReduce = true;
				colorLimit = 24;
				maxPaletteColors = 24;
			} else if (qualityLevel < 5) {
				maxBlockSize = 200;
				paletteReduce = true;
				colorLimit = 32;
				maxPaletteColors = 24;
			} else if (qualityLevel < 7) {
				maxBlockSize = 300;
				paletteReduce = true;
				colorLimit = 32;
				maxPaletteColors = 24;
			} else if (qualityLevel < 9) {
				maxBlockSize = 350;
				paletteReduce = false;
				colorLimit = 64;
				maxPaletteColors = 24;
			} else {
				paletteReduce = false;
				maxBlockSize = 400;
				colorLimit = 64;
				maxPaletteColors = 24;
			}
		} else {
			if (qualityLevel < 3) {
				maxBlockSize = 150;
				paletteReduce = true;
				colorLimit = 32;
				maxPaletteColors = 24;
			} else if (qualityLevel < 5) {
				maxBlockSize = 200;
				paletteReduce = true;
				colorLimit = 32;
				maxPaletteColors = 24;
			} else if (qualityLevel < 7) {
				maxBlockSize = 300;
				paletteReduce = true;
				colorLimit = 64;
				maxPaletteColors = 32;
			} else if (qualityLevel < 9) {
				maxBlockSize = 350;
				paletteReduce = false;
				colorLimit = 64;
				maxPaletteColors = 48;
			} else {
				maxBlockSize = 400;
				paletteReduce = false;
				colorLimit = 64;
				maxPaletteColors = 64;
			}
		}
	}

	/**
	 * The raster must be backed by a DataBufferInt, or the cast throws ClassCastException. Mapping
	 * walks the whole backing array, so the image should be exactly width by height with no shared
	 * buffer.
	 */
	public boolean encodeImageBytes(IndexedPalette indexedPalette, BufferedImage rgbImage, byte[] byteIndexedImage, int colorSize)
			throws CodecException {
		int width = rgbImage.getWidth();
		int height = rgbImage.getHeight();
		DataBufferInt dataBuffer = (DataBufferInt) rgbImage.getRaster().getDataBuffer();
		int[] pixels = dataBuffer.getData();
		return mapPixelsToBytes(indexedPalette, pixels, width, height, byteIndexedImage, colorSize);
	}

	public boolean encodeImageShorts(IndexedPalette indexedPalette, BufferedImage rgbImage, short[] shortIndexedImage, int colorSize)
			throws CodecException {
		int width = rgbImage.getWidth();
		int height = rgbImage.getHeight();
		DataBufferInt dataBuffer = (DataBufferInt) rgbImage.getRaster().getDataBuffer();
		int[] pixels = dataBuffer.getData();
		return mapPixelsToShorts(indexedPalette, pixels, width, height, shortIndexedImage, colorSize);
	}

	/**
	 * Writes one palette index per pixel, in order, so indexedPixels must hold at least
	 * pixels.length bytes. It returns false when the palette yields no entry for a color. It
	 * throws when colorSize or a returned index passes 0xFF.
	 */
	public boolean mapPixelsToBytes(IndexedPalette indexedPalette,
			int[] pixels, int width, int height,
			byte[] indexedPixels, int colorSize)
			throws CodecException {
		if (colorSize > 0xFF) {
			throw new CodecException("byte-indexed colors must between 0 ~ 0xFF");
		}

		int paletteIndex = 0;
		int picIndex = 0;
		int lastColor = 0;
		boolean needIndex = true;
		PaletteEntry oldEntry = null;
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is masked off, so pixels that differ only in alpha share one palette entry.
			int colorValue = pixels[i] & 0xFFFFFF;
			// A run of equal colors reuses the cached entry and bumps its count directly instead
			// of calling addColor again. needIndex forces a lookup for the first pixel even when
			// that pixel is black, which equals the initial lastColor of 0.
			if (colorValue != lastColor || needIndex) {
				PaletteEntry entry = indexedPalette.addColor(colorValue, 1);
				if (entry == null) {
					return false;
				}
				oldEntry = entry;
				paletteIndex = entry.index;
				// A byte holds only indices up to 0xFF; a larger index would wrap when cast.
				if (paletteIndex > 0xFF) {
					throw new CodecException("color index outof bounds: " + paletteIndex);
				}
				indexedPixels[picIndex++] = (byte) paletteIndex;
				lastColor = colorValue;
				if (needIndex) {
					needIndex = false;
				}
			} else {
				indexedPixels[picIndex++] = (byte) paletteIndex;
				oldEntry.count++;
			}
		}
		return true;
	}

	/**
	 * Same run-cached mapping as mapPixelsToBytes, but it walks rows by y*width+x and allows
	 * indices up to 0xFFFF.
	 */
	public boolean mapPixelsToShorts(IndexedPalette indexedPalette,
			int[] pixels, int width, int height,
			short[] indexedPixels, int colorSize)
			throws CodecException {

		if (colorSize > 0xFFFF) {
			throw new CodecException("2bytes-indexed colors must between 0 ~ 0xFFFF");
		}

		boolean needIndex = true;
		int paletteIndex = 0;
		int lastColor = 0;
		int yIndex;
		int colorValue;
		int picIndex;
		PaletteEntry oldEntry = null;

		for (int y = 0; y < height; y++) {
			yIndex = y * width;
			for (int x = 0; x < width; x++) {
				picIndex = yIndex + x;
				// Unlike the byte version, alpha is not masked here, so the full ARGB value is the
				// palette key.
				colorValue = pixels[picIndex];
				if (needIndex || colorValue != lastColor) {
					PaletteEntry entry = indexedPalette.addColor(colorValue, 1);
					if (entry == null) {
						return false;
					}
					oldEntry = entry;
					paletteIndex = entry.index;

					if (paletteIndex > 0xFFFF) {
						throw new CodecException("color index outof bounds: " + paletteIndex);
					}
					indexedPixels[picIndex] = (short) paletteIndex;
					lastColor = colorValue;
					if (needIndex) {
						needIndex = false;
					}
				} else {
					indexedPixels[picIndex] = (short) paletteIndex;
					oldEntry.count++;
				}
			}
		}
		return true;
	}

	/**
	 * Picks grouped (palette-aware) or plain JPEG chunking, then stamps every command with the
	 * earliest creation time among the input frames.
	 */
	public List<RegionCommand> encodeTiles(List<Frame> tiles) throws IOException, CodecException {
		long minCreateTime = Long.MAX_VALUE;
		for (int i = 0; i < tiles.size(); i++) {
			minCreateTime = Math.min(minCreateTime, tiles.get(i).getCreateTime());
		}
		List<RegionCommand> tileBytes = new ArrayList<RegionCommand>();
		if (useColorGrouping) {
			tileBytes = encodeTilesGrouped(tiles);
		} else {
			// Plain mode sends every tile as JPEG in chunks of tileChunkSize. Example: 200 tiles
			// with size 80 give chunks of 80, 80 and 40. The chunk size must be positive for the
			// loop to advance.
			for (int i = 0; i < tiles.size(); i += tileChunkSize) {
				int endIndex = Math.min(i + tileChunkSize, tiles.size());
				tileBytes.add(new TileCommand(tiles.subList(i, endIndex),
						imageQuality.jpegQuality, 2));
			}
		}

		// Every command carries the oldest frame time, so the whole batch is timed by its earliest
		// tile.
		for (int i = 0; i < tileBytes.size(); i++) {
			tileBytes.get(i).setCreateTime(minCreateTime);
		}

		if (debugEnabled) {
			int totalLen = 0;
			for (int i = 0; i < tileBytes.size(); i++) {
				RegionCommand regionCommand = tileBytes.get(i);
				totalLen += regionCommand.getDataLen();
				LOG.trace("create tile image: {}x{}, len: {}",
						regionCommand.getIndex2(), regionCommand.getPriority(), regionCommand.getDataLen());
				// The size limit is only checked when debug logging was on at construction.
				if (regionCommand.getDataLen() > 0xFFE1) {
					throw new RuntimeException("tile cmd too large: " + regionCommand.getDataLen());
				}
			}
			LOG.trace("tile cmds: count:{}, data len: {}, cmds: {}", tileBytes.size(), totalLen, tiles.size());
		}

		return tileBytes;
	}

	/**
	 * Each tile is mapped into a pooled byte image and palette. Tiles that pass the color checks
	 * and encodeTile become TileEntries that keep those buffers. The rest go to the JPEG list, and
	 * their buffers are released at once.
	 */
	public List<RegionCommand> encodeTilesGrouped(List<Frame> tiles) throws IOException, CodecException {
		List<Frame> jpegs = new ArrayList<Frame>();
		List<TileEntry> encodeTiles = new ArrayList<TileEntry>();

		for (int i = 0; i < tiles.size(); i++) {
			Frame tileImage = tiles.get(i);
			byte[] byteIndexedImage = ByteArrayAllocator.get(tileImage.getWidth() * tileImage.getHeight());
			IndexedPalette indexedPalette = CloudPaletteAllocator.get(1, colorLimit);
			TileEntry encodedTile = null;

			if (encodeImageBytes(indexedPalette, tileImage.getImage(),
					byteIndexedImage, colorLimit)) {
				// A single-color tile needs no row data, so it is kept with just its palette and
				// index image.
				if (indexedPalette.getUsedCount() == 1) {
					encodedTile = new TileEntry(tileImage, indexedPalette, byteIndexedImage);
				} else {
					// averageColorDistance returns 1.0 for identical neighbors and lower values as
					// adjacent palette colors differ more. The allowed ceiling rises with color
					// count: below 0.4 for up to 4 colors, 0.6 for 5 or 6, and 0.8 beyond that.
					double ac = averageColorDistance(indexedPalette.getColors());
					if ((indexedPalette.getUsedCount() <= 4 && ac < 0.4f) ||
							(indexedPalette.getUsedCount() <= 6 && ac < 0.6f) ||
							(indexedPalette.getUsedCount() > 6 && ac < 0.8f)) {
						// Two-color tiles get a fixed 150-byte budget; others use maxBlockSize.
						encodedTile = encodeTile(tileImage, indexedPalette, byteIndexedImage,
								indexedPalette.getUsedCount() < 3 ? 150 : maxBlockSize);
					}
				}
			}

			if (encodedTile != null) {
				encodeTiles.add(encodedTile);
			} else {
				// On rejection this method still owns the pooled buffers, since encodeTile
				// releases caller buffers only when it succeeds.
				jpegs.add(tileImage);
				CloudPaletteAllocator.release(indexedPalette);
				ByteArrayAllocator.release(byteIndexedImage);
			}
		}
		List<RegionCommand> tileCommands = new ArrayList<RegionCommand>();
		if (jpegs.size() > 0) {
			// chunk is capped by the list size, so a short list becomes one command.
			int chunk = 0;
			if (highQuality) {
				chunk = Math.min(jpegs.size(), largeTileChunkSize);
			} else {
				chunk = Math.min(jpegs.size(), tileChunkSize);
			}
			for (int i = 0; i < jpegs.size(); i += chunk) {
				int endIndex = Math.min(i + chunk, jpegs.size());
				tileCommands.add(new TileCommand(jpegs.subList(i, endIndex),
						imageQuality.jpegQuality, 2));
			}
		}

		// Consecutive encoded tiles with equal palettes share one TileCommand. Example: palettes
		// A, A, B, A give three commands, [A, A], [B] and [A], since only neighbors are grouped.
		if (encodeTiles.size() > 0) {
			int paletteStartIndex = 0;
			IndexedPalette cloudPalette = encodeTiles.get(paletteStartIndex).palette;
			for (int i = 1; i < encodeTiles.size(); i++) {
				TileEntry tile = encodeTiles.get(i);
				if (!cloudPalette.equals(tile.palette)) {
					TileCommand tileCommand = new TileCommand(encodeTiles.subList(paletteStartIndex, i), cloudPalette);
					tileCommands.add(tileCommand);
					cloudPalette = tile.palette;
					paletteStartIndex = i;
				}
			}
			TileCommand tileCommand = new TileCommand(encodeTiles.subList(paletteStartIndex, encodeTiles.size()), cloudPalette);
			tileCommands.add(tileCommand);
		}

		return tileCommands;
	}

	/**
	 * All-zero source for clearing ColorSet flags; it must stay zero.
	 */
	private static byte[] emptyColorFlags = new byte[256];
	/**
	 * Reused by encodeTile for row sets and by the row counters as scratch, so each user clears
	 * them before use.
	 */
	private ColorSet colorSetA = new ColorSet();
	private ColorSet colorSetB = new ColorSet();

	/**
	 * Set of palette indices (0..255) seen in a run of rows.
	 */
	private static class ColorSet {
		/**
		 * One flag per palette index; minIndex and maxIndex bound the scan. An empty set has min
		 * 255 and max 0, so scans over it do nothing.
		 */
		byte[] colors = new byte[256];
		private int count;
		private int minIndex = 255;
		private int maxIndex = 0;

		/**
		 * Duplicate indices are ignored, so count is the number of distinct indices.
		 */
		public void addColor(int colorIndex) {
			if (colors[colorIndex] == 0) {
				colors[colorIndex] = 1;
				minIndex = Math.min(minIndex, colorIndex);
				maxIndex = Math.max(maxIndex, colorIndex);
				count++;
			}
		}

		/**
		 * Copies only the indices flagged in other, scanning between its bounds.
		 */
		public void mergeFrom(ColorSet other) {
			for (int i = other.minIndex; i <= other.maxIndex; i++) {
				if (other.colors[i] != 0) {
					addColor(i & 0xFF);
				}
			}
		}

		public int getColorCount() {
			return count;
		}

		/**
		 * Resets the count and bounds and zeroes all 256 flags.
		 */
		public void clear() {
			count = 0;
			minIndex = 255;
			maxIndex = 0;
			System.arraycopy(emptyColorFlags, 0, colors, 0, colors.length);
		}

		/**
		 * Writes the flagged indices in ascending order; the array must have room for
		 * getColorCount() entries.
		 */
		public void fillColorIndices(byte[] colorIndices) {
			int n = 0;
			for (int i = minIndex; i <= maxIndex; i++) {
				if (colors[i] != 0) {
					colorIndices[n++] = (byte) i;
				}
			}
		}

		/**
		 * Sets are equal when they have the same count and bounds and the same flags between those
		 * bounds.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof ColorSet) {
				ColorSet other = (ColorSet) o;
				if (getColorCount() == other.getColorCount() && minIndex == other.minIndex
						&& maxIndex == other.maxIndex) {
					for (int i = minIndex; i <= maxIndex; i++) {
						if (colors[i] != other.colors[i]) {
							return false;
						}
					}
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Encodes one palette-indexed tile into row commands within tileMaxSize bytes, or returns null
	 * to send it as JPEG. The first phase may copy and reduce the palette, reject low-contrast
	 * palettes and, in splash mode, emit per-color bitmask lines. The second phase groups rows by
	 * color set. On success the entry owns the working image and palette, and replaced originals
	 * are released. On null the caller keeps its originals.
	 */
	public TileEntry encodeTile(Frame tileImage, final IndexedPalette orignalPalette,
			final byte[] originalImage, int tileMaxSize) throws IOException {
		ExpandableByteBuffer tileBuffer = new ExpandableByteBuffer(tileMaxSize);
		DataWriter w = new DataWriter(tileBuffer);
		int width = tileImage.getWidth();
		int height = tileImage.getHeight();
		int yStart = 0;

		boolean requireClear = true;

		int dataLen = 0;
		int bitImageLen = 0;
		byte[] bitImageCmds = null;
		// Bytes charged per palette color against the budget.
		int colorTableEntryBytes = 3;

		byte[] tileColorTable = originalImage;
		int callBits = 0;
		IndexedPalette tilePalette = orignalPalette;
		List<TileInfo> tInfos = null;
		List<TileInfo> colorCount = null;
		boolean colorsReduced = false;

		try {
			// Reduction and splash analysis need per-color TileInfo data and a private copy of the
			// pixels. The copy is made so that remapping or marking pixels never touches the
			// caller's image.
			if ((paletteReduce || splashMode) && tilePalette.getUsedCount() >= 3) {
				tileColorTable = ByteArrayAllocator.get(originalImage.length);
				System.arraycopy(originalImage, 0, tileColorTable, 0, originalImage.length);

				tInfos = new ArrayList<TileInfo>(tilePalette.getUsedCount());
				for (int i = 0; i < tilePalette.getUsedCount(); i++) {
					TileInfo tileInfo = acquireTileInfo();
					PaletteEntry paletteEntry = tilePalette.getEntry(i);
					tileInfo.reset(i, paletteEntry.count, paletteEntry.color);
					tInfos.add(tileInfo);
				}
				colorCount = new ArrayList<TileInfo>(tInfos); // may be trimmed below; tInfos keeps every entry for recycling

				if (paletteReduce) {
					if (tilePalette.getUsedCount() > reduceMinColors
							&& tilePalette.getUsedCount() <= reduceMaxColors) {
						IndexedPalette newTilePalette = CloudPaletteAllocator.get(1, colorLimit);
						// originalImage.length is passed as the height, so the remap loop rewrites
						// every pixel of the copy.
						if (reduceFontColors(colorCount, newTilePalette, tileColorTable, originalImage.length)) {
							colorsReduced = true;
							// After a reduction, the first entries are reset from the original
							// palette and the list is cut to the new palette's size. colorCount is
							// not used again after this in the method.
							for (int i = 0; i < newTilePalette.getUsedCount(); i++) {
								TileInfo tileInfo = colorCount.get(i);
								PaletteEntry paletteEntry = orignalPalette.getEntry(i);
								tileInfo.reset(i, paletteEntry.count, paletteEntry.color);
							}
							for (int i = colorCount.size() - 1; i >= newTilePalette.getUsedCount(); i--) {
								colorCount.remove(i);
							}

							tilePalette = newTilePalette;
						} else {
							CloudPaletteAllocator.release(newTilePalette);
						}
					}
				}
			}

			// Remaining budget after the palette. Example: budget 300 with 20 colors leaves 240
			// bytes for row data.
			dataLen = tileMaxSize - tilePalette.getUsedCount() * colorTableEntryBytes;
			if (tilePalette.getUsedCount() > maxPaletteColors) {
				return null;
			}
			// Only unreduced palettes are tested, and only when TileInfo data was built; a
			// low-deviation palette sends the tile to JPEG.
			if (!colorsReduced && tilePalette.getUsedCount() >= 3 &&
					colorCount != null && isLowDeviationPalette(tilePalette, colorCount)) {
				return null;
			}
			// Bitmask lines use a four-bit color field, so splash runs only for 3 to 16 colors and
			// only on unreduced palettes, whose indices match the TileInfo list.
			if (splashMode && !colorsReduced && 3 <= tilePalette.getUsedCount() && tilePalette.getUsedCount() <= 16) {
				bitImageLen = encodeBitTiles(tileColorTable, width, height, colorCount, dataLen, w);
				if (bitImageLen == -1) {
					return null;
				}
				// callBits is the size of the bitmask commands; it is counted against the budget
				// with the row data.
				if (w.getCountInt() > 0) {
					bitImageCmds = tileBuffer.toByteArray();
					callBits = bitImageCmds.length;
					w.reset2();
				}
			}
			// the pixel and palette copies are released by the row encoding below
			requireClear = false;
		} catch (RuntimeException ex) {
			LOG.error("tile bit encode failed: " + ex.toString(), ex);
			throw ex;
		} catch (Exception ex) {
			LOG.error("tile bit encode failed: " + ex.toString(), ex);
			throw new RuntimeException(ex);
		} finally {
			// Whether the first phase returns, throws or falls through, the scratch buffer is
			// freed. Copies are released only on an early exit, because requireClear is set false
			// only just before falling through.
			tileBuffer.release();
			if (requireClear) {
				if (tileColorTable != originalImage) {
					ByteArrayAllocator.release(tileColorTable);
					tileColorTable = null;
				}
				if (tilePalette != orignalPalette) {
					CloudPaletteAllocator.release(tilePalette);
					tilePalette = null;
				}
			}
			// The TileInfos are always recycled here, so they must not be used in the row phase.
			if (tInfos != null) {
				for (TileInfo tileInfo : tInfos) {
					releaseTileInfo(tileInfo);
				}
			}
		}

		// Row commands are written here; on success this buffer becomes part of the result.
		ExpandableByteBuffer buffer = new ExpandableByteBuffer(dataLen);
		DataWriter w2 = new DataWriter(buffer);

		boolean createRef = true;
		try {
			// Both sets may hold data from countColorsPerRow, so they are cleared first.
			colorSetA.clear();
			colorSetB.clear();
			ColorSet oldColors = null;
			ColorSet newColors = colorSetA;
			ColorSet spareColors = colorSetB;
			for (int y = 0; y < height; y++) {
				// The three references rotate so that oldColors holds the previous row's set and
				// newColors is cleared for the current row, with no allocation.
				if (y > 0) {
					oldColors = newColors;
					newColors = spareColors;
					newColors.clear();
					spareColors = oldColors;
				}

				int yIndex = y * width;
				// Stops if the index image is shorter than width times height.
				if (yIndex >= originalImage.length) {
					break;
				}
				for (int x = 0; x < width; x++) {
					byte pixelColorIndex = tileColorTable[yIndex + x];

					// Pixels already drawn by bitmask commands hold 0xFF and are left out of the
					// row's color set.
					if (pixelColorIndex == -1) {
						continue;
					}
					int colorIndex = pixelColorIndex & 0xFF;
					newColors.addColor(colorIndex);
				}

				// The first row has nothing to compare with, so the run starting at yStart 0 just
				// continues.
				if (oldColors == null) {
					continue;
				}

				// A run ends only when the color set changes. Zero or one color is written as a
				// single-color run, and two colors as a bitmap.
				if (!oldColors.equals(newColors)) {
					// rows yStart..y-1 share one color set
					if (oldColors.getColorCount() == 0 ||
							oldColors.getColorCount() == 1) {
						if (oldColors.getColorCount() == 0) {
							LOG.trace("empty rows: {}, lines: {}-{}", y - yStart, yStart, y);
						}
						writeSingleColorRun(w2, tileColorTable, oldColors, yStart, y, width);
					} else if (oldColors.getColorCount() == 2) {
						writeTwoColorRun(w2, tileColorTable, oldColors, yStart, y, width);
					} else {
						if (oldColors.getColorCount() >= 3) {
							// When both sets have three or more colors the run goes on with yStart
							// unchanged, so both stretches are run-length coded together later.
							if (newColors.getColorCount() >= 3) {
								oldColors.mergeFrom(newColors);
								continue;
							} else {
								if (!writeCompressedRows(w2, tileColorTable,
										oldColors, yStart, y, width, dataLen)) {
									return null;
								}
							}
						}
					}

					// The next run starts at the row whose color set differed.
					yStart = y;
					// Bail out once row data plus bitmask bytes pass the budget, rather than
					// finishing a tile that will be dropped.
					if (w2.getCountInt() + callBits > dataLen) {
						return null;
					}
				}
			}

			// Flushes the last run up to height with the same rules as inside the loop.
			if (newColors.getColorCount() == 0 ||
					newColors.getColorCount() == 1) {
				writeSingleColorRun(w2, tileColorTable, newColors, yStart, height, width);
			} else if (newColors.getColorCount() == 2) {
				writeTwoColorRun(w2, tileColorTable, newColors, yStart, height, width);
			} else {
				if (!writeCompressedRows(w2, tileColorTable,
						newColors, yStart, height, width, dataLen)) {
					return null; //skip this image
				}
			}
			if (w2.getCountInt() + callBits > dataLen) {
				return null;
			}

			// write bit image commands
			if (bitImageLen > 0) {
				// Trailer: the count of bitmask commands, then their bytes. encodeBitTiles returns
				// -1 above 200 commands, so a count reaching here fits one unsigned byte. A zero
				// byte means none follow.
				w2.writeByte(bitImageLen);
				w2.write(bitImageCmds);
			} else {
				w2.writeByte(0);
			}

			TileEntry result = new TileEntry(tileImage, tilePalette, tileColorTable, buffer);

			// Marks success so the finally block hands ownership to the result instead of freeing
			// the working buffers.
			createRef = false;
			return result;
		} finally {
			// On failure, only buffers made in this method are freed. On success the working image
			// and palette belong to the entry, so replaced originals are released in their place.
			if (createRef) {
				if (tileColorTable != originalImage) {
					ByteArrayAllocator.release(tileColorTable);
				}
				if (tilePalette != orignalPalette) {
					CloudPaletteAllocator.release(tilePalette);
				}
				buffer.release();
			} else {
				if (tileColorTable != originalImage) {
					ByteArrayAllocator.release(originalImage);
				}
				if (tilePalette != orignalPalette) {
					CloudPaletteAllocator.release(orignalPalette);
				}
			}
		}
	}

	private void releaseTileInfo(TileInfo tileInfo) {
		tilePool.recycle(tileInfo);
	}

	private TileInfo acquireTileInfo() {
		return tilePool.obtain();
	}

	/**
	 * Scratch histograms shared by every isLowDeviationPalette call.
	 */
	HistogramUtil.Histogram redHistogram = new HistogramUtil.Histogram();
	HistogramUtil.Histogram greenHistogram = new HistogramUtil.Histogram();
	HistogramUtil.Histogram blueHistogram = new HistogramUtil.Histogram();

	/**
	 * Splits palette colors into red, green and blue byte arrays, summarizes each with
	 * HistogramUtil, and adds the three sums into one deviation value. A true result rejects the
	 * tile.
	 */
	private boolean isLowDeviationPalette(IndexedPalette originalPalette, List<TileInfo> tileInfos) {
		List<TileInfo> cIndexList = new ArrayList<TileInfo>(tileInfos);
		Collections.sort(cIndexList, new TileCountComparator());

		byte[] red = ByteArrayAllocator.get(originalPalette.getUsedCount());
		byte[] green = ByteArrayAllocator.get(originalPalette.getUsedCount());
		byte[] blue = ByteArrayAllocator.get(originalPalette.getUsedCount());
		for (int i = 0; i < originalPalette.getUsedCount(); ++i) {
			int color = originalPalette.getEntry(i).color;
			red[i] = (byte) ((color >>> 16) & 0xFF);
			green[i] = (byte) ((color >>> 8) & 0xFF);
			blue[i] = (byte) (color  & 0xFF);
		}

		HistogramUtil.summarize(red, redHistogram);
		HistogramUtil.summarize(green, greenHistogram);
		HistogramUtil.summarize(blue, blueHistogram);
		ByteArrayAllocator.release(red);
		ByteArrayAllocator.release(green);
		ByteArrayAllocator.release(blue);

		double deviation = (redHistogram.sum + greenHistogram.sum + blueHistogram.sum);
		// Up to 16 colors: rejected when the most frequent color covers under 800 pixels with
		// deviation below 48, or under 1000 pixels with deviation below 24. More colors: rejected
		// whenever deviation is below 64.
		if (cIndexList.size() <= 16)  {
			TileInfo colorInfo = cIndexList.get(0);
			if (colorInfo.pixelCount < 800 && deviation < 48) {
				return true;
			}
			if (colorInfo.pixelCount < 1000 && deviation < 24) {
				return true;
			}
		} else {
			if (deviation < 64) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Emits row or column bitmask commands for all but the first one or two colors in TileInfo
	 * order. Each drawn pixel is marked 0xFF in the tile so that the row encoder skips it. Returns
	 * the command count, or -1 when the byte budget or 200 commands is exceeded.
	 */
	private int encodeBitTiles(byte[] byteIndexedTile,
			int origWidth, int origHeight,
			List<TileInfo> colors, int maxSize,
			DataWriter w2) throws IOException {
		int cmdCount = 0;
		final int MAX_CMD_COUNT = 200;
		byte[] lineBitsMask = null;

		// Fills each color's grid, row and column counts and rowColorCounts. The TileInfo list
		// must be indexed by palette index.
		countColorsPerRow(byteIndexedTile, colors, origWidth, origHeight);

		List<TileInfo> cIndexList = new ArrayList<TileInfo>(colors);
		// Natural order uses compareWith, so the colors first in that order are left to the row
		// encoder.
		Collections.sort(cIndexList);
		Line blockLine = scratchLine;
		// The second color is also drawn as lines when its columns are sparse: fewer than 10
		// popular columns, or a column histogram count of 8 or less.
		int i = 2;
		if ((cIndexList.get(1).popularCols > 0 && cIndexList.get(1).popularCols < 10)
				|| cIndexList.get(1).colStats.count <= 8) {
			i = 1;
		}
		for (; i < cIndexList.size(); i++) {
			TileInfo colorInfo = cIndexList.get(i);
			while (colorInfo.extractLine(blockLine)) {
				// Full 32-pixel lines and lines in rows with at most two colors are skipped, since
				// row runs code them cheaply.
				if ((blockLine.row >= 0 && blockLine.pixelCount == 32) ||
						(blockLine.row >= 0 && rowColorCounts[blockLine.row] <= 2)) {
					continue;
				}
				// Budget and command count are checked before each write, and once more after the
				// loop.
				if (w2.getCountInt() > maxSize || (cmdCount > MAX_CMD_COUNT)) {
					return -1;
				}
				if (writeBitmask(w2, colorInfo, blockLine)) {
					cmdCount++;
				} else {
					continue;
				}
				// pixels drawn by the bitmask are marked with 0xFF
				lineBitsMask = blockLine.bits;
				int pos;
				// A row line marks pixels across that row; a column line marks down the column.
				// Only mask entries of 1, the pixels this line newly claimed, are marked.
				if (blockLine.row >= 0) {
					pos = blockLine.row * origWidth;
					for (int x = 0; x < origWidth; x++) {
						if (lineBitsMask[x] == 1) {
							byteIndexedTile[pos + x] = (byte) 0xFF;
						}
					}
				} else {
					int i1 = blockLine.col;
					for (int y = 0; y < origHeight; y++) {
						if (lineBitsMask[y] == 1) {
							pos = i1 + y * origWidth;
							byteIndexedTile[pos] = (byte) 0xFF;
						}
					}
				}
			} //end for lines in one color
		}

		if (w2.getCountInt() > maxSize || (cmdCount > MAX_CMD_COUNT)) {
			return -1;
		}

		return cmdCount;
	}

	/**
	 * Tries to rebuild a text-like palette into newTilePalette and remaps the pixel bytes in
	 * place. The most frequent color, which needs at least 500 pixels, is kept as index 0. Colors
	 * with at most 32 pixels are sorted into gray, warm and cool groups to pick the remap. Any
	 * exception is logged and gives false.
	 */
	private boolean reduceFontColors(List<TileInfo> tileInfos,
			IndexedPalette newTilePalette, byte[] byteIndexedTile,
			int originalHeight) {
		try {
			List<TileInfo> colorCount = new ArrayList<TileInfo>(tileInfos);
			Collections.sort(colorCount, new TileCountComparator());
			TileInfo bgColorInfo = null;

			// Sorted by pixel count, largest first. The caller only calls this above
			// reduceMinColors, so get(2) exists.
			TileInfo color1 = colorCount.get(0);
			TileInfo color2 = colorCount.get(1);
			TileInfo color3 = colorCount.get(2);
			TileInfo color4 = colorCount.get(2);

			if (color1.pixelCount < 500) {
				return false;
			}

			final int MAX_GRAY_DIFF = 0x10;
			final int MAX_BLUE_RED_DIFF = 0x20;
			int grayCount = 0, redCount = 0, redishCount = 0, yellowishCount = 0,
					blueishCount = 0, blueCount = 0;
			// Index 0, the dominant color, is skipped. Colors with more than 32 pixels are kept as
			// they are and not classified.
			for (int i = 1; i < colorCount.size(); i++) {
				TileInfo colorInfo = colorCount.get(i);
				if (colorInfo.pixelCount > 32) {
					continue;
				}

				int color = colorInfo.color;
				int red = (color >>> 16) & 0xFF;
				int green = (color >>> 8) & 0xFF;
				int blue = color & 0xFF;
				// Gray means every pair of channels is within 0x10. Each color falls into at most
				// one group, tested in the order shown.
				if (Math.abs(red - green) <= MAX_GRAY_DIFF &&
						Math.abs(green - blue) <= MAX_GRAY_DIFF &&
						Math.abs(blue - red) <= MAX_GRAY_DIFF) {
					grayCount++;
					continue;
				}

				if (red - green >= MAX_BLUE_RED_DIFF &&
						red - blue >= MAX_BLUE_RED_DIFF) {
					redCount++;
					continue;
				}

				if (Math.abs(red - green) <= MAX_GRAY_DIFF &&
						red - blue >= MAX_BLUE_RED_DIFF) {
					yellowishCount++;
					continue;
				}

				if (blue - green >= MAX_BLUE_RED_DIFF &&
						blue - red >= MAX_BLUE_RED_DIFF) {
					blueCount++;
					continue;
				}

				if (Math.abs(blue - green) <= MAX_GRAY_DIFF &&
						blue - red >= MAX_BLUE_RED_DIFF) {
					blueishCount++;
					continue;
				}
			}

			// Double division, so a zero cool count gives infinity or NaN instead of throwing. The
			// count checks below reject those cases anyway. Example: 4 warm and 3 cool gives about
			// 1.33, which is accepted.
			double warmCoolRatio = 1.0 * (redCount + yellowishCount) /
					(blueCount + blueishCount);
			if ((redCount + yellowishCount) >= 3 &&
					(blueCount + blueishCount) >= 3 && warmCoolRatio >= 0.25 &&
					warmCoolRatio <= 4.0) {
				// Only this mixed branch picks a background, and only from the second or third
				// color when it is pure black or white. The other branches pass null.
				if (color2.color == 0 || color2.color == 0xFFFFFF) {
					bgColorInfo = color2;
				} else if (color3.color == 0 || color3.color == 0xFFFFFF) {
					bgColorInfo = color3;
				}

				remapToSmallPalette(colorCount, newTilePalette, byteIndexedTile,
						originalHeight, color1, bgColorInfo);
				return true;
			}

			int colorCount1 = grayCount + redCount +
					blueCount +  blueishCount +
					redishCount + yellowishCount;
			// Mostly gray: at least 4 grays, with at most three colors that are not gray.
			if (grayCount >= 4 && grayCount >= (colorCount.size() - 3)) {
				remapFontColors(colorCount, newTilePalette, byteIndexedTile,
						originalHeight, color1, bgColorInfo);

				return true;
			} else 	if ((redCount + yellowishCount) >=  4 &&
					(1.0 * (grayCount + redCount + yellowishCount) / colorCount1) >= 0.95) {
				remapFontColors(colorCount, newTilePalette, byteIndexedTile,
						originalHeight, color1, bgColorInfo);

				return true;
			} else 	if ((blueCount + blueishCount) >=  4 &&
					(1.0 * (grayCount + blueCount + blueishCount) / colorCount1) >= 0.95) {
				remapFontColors(colorCount, newTilePalette, byteIndexedTile,
						originalHeight, color1, bgColorInfo);
				return true;
			}

		} catch (Exception e) {
			LOG.error("reduce font rendering color falied: " + e.toString(), e);
			return false;
		}

		return false;
	}

	/**
	 * Builds an old-to-new index map. The font color maps to 0 and the background to 1 directly.
	 * Every other color is added to the new palette, and those under 32 pixels are snapped per
	 * channel to the gray levels. Then every byte in the image is rewritten.
	 */
	private void remapFontColors(List<TileInfo> cIndexList,
			IndexedPalette newTilePalette, byte[] originalImage,
			int height, TileInfo fontColor, TileInfo bgColor) {
		final int[] GRAYS_23_LEVELS = {
				0x00, 0x30, 0x60,
				0x90, 0xC0, 0xE0, 0xFF};

		byte[] oldIndexToNewIndex = ByteArrayAllocator.get(cIndexList.size());

		PaletteEntry newEntry = newTilePalette.addColor(fontColor.color, fontColor.pixelCount);
		oldIndexToNewIndex[fontColor.paletteIndex] = 0;

		if (bgColor != null) {
			newEntry = newTilePalette.addColor(bgColor.color, bgColor.pixelCount);
			oldIndexToNewIndex[bgColor.paletteIndex] = 1;
		}
		for (int i = 0; i < cIndexList.size(); i++) {
			TileInfo colorInfo = cIndexList.get(i);
			if (colorInfo == fontColor) {
				continue;
			}
			if (bgColor != null && colorInfo == bgColor) {
				continue;
			}

			int newColor = colorInfo.color;

			// Example with a dark font, threshold 2/5: a channel value of 0x40 falls between 0x30
			// and 0x60, and 0x40 is at most 0x30+19, so it snaps to 0x30.
			if (colorInfo.pixelCount < 32) {
				newColor = mapColor(colorInfo.color, GRAYS_23_LEVELS, fontColor.color);
			}

			newEntry = newTilePalette.addColor(newColor, colorInfo.pixelCount);
			oldIndexToNewIndex[colorInfo.paletteIndex] = (byte) newEntry.index;
		}
		int pos;
		int oldIndex;
		// Here height is the full pixel count, so each byte is one pixel; an index past the map
		// throws.
		for (int i = 0; i < height; i++) {
			pos = i;
			oldIndex = originalImage[pos] & 0xFF;
			if (oldIndex >= oldIndexToNewIndex.length) {
				throw new RuntimeException("color convert falied");
			}
			originalImage[pos] = oldIndexToNewIndex[oldIndex];
		}

		ByteArrayAllocator.release(oldIndexToNewIndex);
	}

	/**
	 * Same remap as remapFontColors, but sparse colors are snapped to coarse levels by
	 * quantizeColor, which also turns a few results into black or white.
	 */
	private void remapToSmallPalette(List<TileInfo> cIndexList,
			IndexedPalette newTilePalette, byte[] originalImage,
			int height, TileInfo fontColor, TileInfo bgColor) {
		// level is fixed at 1, so the four-step levels 0x00, 0x88, 0xCC and 0xFF are always used.
		int level = 1;
		final int[] LEVEL = new int[] {
			0x00, 0x88, 0xCC,
			0xFF
		};
		final int[] LEVEL_2 = new int[] {
					0x00, 0xAA,
					0xFF
		};
		final int[] LEVEL_3 = new int[] {
					0x00, 0xFF
		};
		int[] TARGET_LEVELS = null;
		switch (level) {
			case 1:
				TARGET_LEVELS = LEVEL;
				break;
			case 2:
				TARGET_LEVELS = LEVEL_2;
				break;
			case 3:
				TARGET_LEVELS = LEVEL_3;
				break;
			default:
				throw new RuntimeException("not supported color reduce level: " + level);
		}

		byte[] oldIndexToNewIndex = ByteArrayAllocator.get(cIndexList.size());

		PaletteEntry newEntry = newTilePalette.addColor(fontColor.color, fontColor.pixelCount);
		oldIndexToNewIndex[fontColor.paletteIndex] = 0;
		if (bgColor != null) {
			newEntry = newTilePalette.addColor(bgColor.color, bgColor.pixelCount);
			oldIndexToNewIndex[bgColor.paletteIndex] = 1;
		}
		for (int i = 0; i < cIndexList.size(); i++) {
			TileInfo colorInfo = cIndexList.get(i);
			if (colorInfo == fontColor) {
				continue;
			}
			if (bgColor != null && colorInfo == bgColor) {
				continue;
			}

			int newColor = colorInfo.color;
			if (colorInfo.pixelCount < 32) {
				newColor = quantizeColor(colorInfo.color, TARGET_LEVELS, fontColor.color);
			}

			newEntry = newTilePalette.addColor(newColor, colorInfo.pixelCount);
			oldIndexToNewIndex[colorInfo.paletteIndex] = (byte) newEntry.index;
		}
		int pos;
		int oldIndex;
		for (int i = 0; i < height; i++) {
			pos = i;
			oldIndex = originalImage[pos] & 0xFF;
			if (oldIndex >= oldIndexToNewIndex.length) {
				throw new RuntimeException("color convert falied");
			}
			originalImage[pos] = oldIndexToNewIndex[oldIndex];
		}

		ByteArrayAllocator.release(oldIndexToNewIndex);
	}

	private int quantizeColor(int color, int[] TARGET_LEVELS, int fontColor) {
		int result = ((quantizeChannel(TARGET_LEVELS, (color >>> 16) & 0xFF, fontColor) & 0xFF) << 16) |
				((quantizeChannel(TARGET_LEVELS, (color >>> 8) & 0xFF, fontColor) & 0xFF) << 8) |
				((quantizeChannel(TARGET_LEVELS, color & 0xFF, fontColor)) & 0xFF);
		// After quantizing, dark pure red, blue or magenta at 0x88 become black, and near-whites
		// with one channel at 0xCC become white.
		switch (result) {
			case 0x000088:
			case 0x880000:
			case 0x880088:
				result = 0x0; break;

			case 0xCCFFFF:
			case 0xFFCCFF:
			case 0xFFFFCC:
				result = 0xFFFFFF; break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Per-channel snap without the black and white cleanup that quantizeColor applies.
	 */
	private int mapColor(int color, int[] TARGET_LEVELS, int fontColor) {
		return ((quantizeChannel(TARGET_LEVELS, (color >>> 16) & 0xFF, fontColor) & 0xFF) << 16) |
				((quantizeChannel(TARGET_LEVELS, (color >>> 8) & 0xFF, fontColor) & 0xFF) << 8) |
				((quantizeChannel(TARGET_LEVELS, color & 0xFF, fontColor)) & 0xFF);
	}

	/**
	 * Walks pairs of adjacent levels. A value up to level1 plus a fraction of the gap snaps down
	 * to level1; otherwise it moves to the next pair and ends at the top level. The fraction is
	 * 3/5 when the font's low (blue) byte is at least 0x80 and the font is not black, else 2/5.
	 * Example with 2/5 over 0, 0x88, 0xCC, 0xFF: 0x50 passes 0+54, then falls below 0x88 and
	 * becomes 0x88.
	 */
	private int quantizeChannel(int[] TARGET_LEVELS, int component, int fontColor) {
		for (int j = 0; j < TARGET_LEVELS.length - 1; j++) {
			int level1 = TARGET_LEVELS[j];
			int level2 = TARGET_LEVELS[j + 1];

			if (component < level1) {
				component = level1;
				break;
			} else if (component == level1) {
				break;
			} else {
				if (fontColor != 0 && (fontColor & 0xFF) >= 0x80) {
					if (component > level1 && component <= (level1 + (level2 - level1) * 3 / 5)) {
						component = level1;
						break;
					}
				} else {
					if (component > level1 && component <= (level1 + (level2 - level1) * 2 / 5)) {
						component = level1;
						break;
					}
				}

				// Only the last pair can push a value up to the top level, for example 0xFF
				// against 0xCC+20.
				if (j == TARGET_LEVELS.length - 2) {
					component = level2;
					break;
				}
			}
		}
		return component;
	}

	/**
	 * For each row, records each color's pixel in its grid and counts, and the number of distinct
	 * colors. Index 0xFF, a marked pixel, is skipped. width and height must be at most 32 to fit
	 * the grids.
	 */
	private void countColorsPerRow(byte[] byteIndexedTile,
			List<TileInfo> colorCount, int width, int height) {
		System.arraycopy(emptyRow, 0, rowColorCounts, 0, 32);

		ColorSet colorSet = colorSetA;
		byte x;
		byte y;
		TileInfo colorInfo;
		int colorIndex;
		for (y = 0; y < height; y++) {
			int pos = y * width;

			colorSet.clear();
			for (x = 0; x < width; x++) {
				colorIndex = byteIndexedTile[pos + x] & 0xFF;
				if (colorIndex >= 0xFF) {
					continue;
				}
				colorSet.addColor(colorIndex);
				colorInfo = colorCount.get(colorIndex);

				colorInfo.pixelGrid[y][x] = 1;
				colorInfo.rowCounts[y]++;
				colorInfo.colCounts[x]++;
			}
			rowColorCounts[y] = (byte) colorSet.getColorCount();
		}
	}

	/**
	 * Same per-row distinct count as countColorsPerRow, without touching TileInfo data.
	 */
	private void countRowColors(byte[] byteIndexedTile, int width, int height) {
		System.arraycopy(emptyRow, 0, rowColorCounts, 0, 32);

		ColorSet colorSet = colorSetA;
		byte x;
		byte y;
		int colorIndex;
		for (y = 0; y < height; y++) {
			int pos = y * width;

			colorSet.clear();
			for (x = 0; x < width; x++) {
				colorIndex = byteIndexedTile[pos + x] & 0xFF;
				if (colorIndex >= 0xFF) {
					continue;
				}
				colorSet.addColor(colorIndex);
			}
			rowColorCounts[y] = (byte) colorSet.getColorCount();
		}
		colorSet.clear();
	}

	/**
	 * Header 0x20 plus the row count in the low five bits, then one color index. An empty set,
	 * where every pixel is already bitmask-drawn, writes 0xFF.
	 */
	private void writeSingleColorRun(DataWriter w2,
			byte[] byteIndexedTile, ColorSet colorSet,
			int yStart, int y, int width) throws IOException {
		w2.writeByte((byte) (0x20 | ((y - yStart) & 0x1F)));

		byte colorIndex;
		if (colorSet.getColorCount() > 0) {
			byte[] colorIndices = ByteArrayAllocator.get(colorSet.getColorCount());
			colorSet.fillColorIndices(colorIndices);
			colorIndex = colorIndices[0];
			ByteArrayAllocator.release(colorIndices);
		} else {
			colorIndex = (byte) 0xFF;
		}
		w2.writeByte(colorIndex);
	}

	/**
	 * Header 0x40 plus the row count, then the two indices in ascending order, then one bit per
	 * pixel that is set where the pixel is not the first index.
	 */
	private void writeTwoColorRun(DataWriter w2,
			byte[] byteIndexedTile, ColorSet colorSet,
			int yStart, int y, int width) throws IOException {

		w2.writeByte((byte) (0x40 | ((y - yStart) & 0x1F)));

		byte[] colorIndices = ByteArrayAllocator.get(colorSet.getColorCount());
		colorSet.fillColorIndices(colorIndices);

		byte color1Idx = colorIndices[0];
		byte color2Idx = colorIndices[1];
		ByteArrayAllocator.release(colorIndices);

		w2.writeByte(color1Idx);
		w2.writeByte(color2Idx);

		writeBitRows(w2, color1Idx, color2Idx, width, yStart, y, byteIndexedTile);
	}

	/**
	 * Output area for run-length coding; its size matches the 0xFFFF cap applied to maxSize.
	 */
	private byte[] encodeBuffer = new byte[65535];

	/**
	 * Run-length codes rows yStart to y-1 after filling marked pixels. A -1 result from the codec
	 * makes this return false, and the tile is dropped.
	 */
	private boolean writeCompressedRows(DataWriter w2,
			byte[] byteIndexedTile, ColorSet colorSet, int yStart, int y,
			int width, int maxSize) throws IOException {
		// Replaces the 0xFF marks in the rows being coded, so the tile image kept in the result
		// holds real indices there.
		fillReplacementColors(byteIndexedTile, yStart, y, width);

		int lineCount = y - yStart;
		if (lineCount <= 0) {
			throw new RuntimeException("yEnd less or equals yStart: ");
		}
		w2.writeByte((byte) (0x60 | (lineCount & 0x1F)));

		int pos = yStart * width;
		int countDataLen;
		// The limit given to the codec is clamped to between 24 and 0xFFFF bytes.
		maxSize = Math.max(Math.min(0xFFFF, maxSize), 24);

		int encodedLen = RunLengthCodec.encodeRange(byteIndexedTile, pos, pos + (y - yStart) * width, encodeBuffer, maxSize);
		if (encodedLen == -1) {
		} else {
			countDataLen = encodedLen;
			// Length prefix: one byte up to 253. From 254 to 509 it is 254 then the length minus
			// 254; for example 300 is written as 254, 46. Beyond that it is 255 then a short.
			if (countDataLen <= 253) {
				w2.writeByte(countDataLen);
			} else if (countDataLen <= 253 + 256) {
				w2.writeByte(254);
				w2.writeByte(countDataLen - 254);
			} else if (countDataLen <= 0xFFFF) {
				w2.writeByte(255);
				w2.writeShort(countDataLen);
			} else {
				throw new RuntimeException("data len large than 0xFFFF: " + countDataLen);
			}
			w2.write(encodeBuffer, 0, countDataLen);

			return true;
		}

		return false;
	}

	/**
	 * Packs a 32-entry line mask into four bytes, low bit first. Writes a header (0x80 plus the
	 * row, or 0xA0 plus the column), then the palette index in the high nibble with a flag for
	 * each non-zero byte, then only those bytes. Returns false without writing if nothing is set.
	 */
	private boolean writeBitmask(DataWriter w,
			TileInfo tInfo, Line lineMask) throws IOException {
		byte cmd;

		if (lineMask.row >= 0) {
			cmd = (byte) (0x80 | (lineMask.row & 0x1F));
		} else {
			cmd = (byte) (0xA0 | (lineMask.col & 0x1F));
		}

		byte countFlag = 0;
		byte[] bytes = lineMask.bits;
		byte b;
		int bits = 0;
		for (int i = 0; i < 4; i++) {
			b = 0;
			int j = i * 8;
			// Only entries equal to 1 set bits; -1 entries, pixels already claimed by a crossing
			// line of the same color, are not drawn again.
			for (int k = 0, v = 1; k < 8; k++, v <<= 1) {
				if (bytes[j + k] == 1) {
					b |= v;
				}
			}
			bits |= (b & 0xFF) << (i * 8);
			if (b != 0) {
				countFlag |= 1 << i;
			}
		}
		if (bits == 0 || countFlag == 0) {
			LOG.warn("tile bit encode bytes flag error, full_bits:{}, bytes: {}", bits, countFlag);
			return false;
		}
		w.writeByte(cmd);
		// A fully set line is sent with zero flags and no data bytes. Example: bits in bytes 0 and
		// 2 only give flags 0b0101 and two data bytes.
		if (bits == 0xFFFFFFFF) {
			countFlag = 0;
		}
		// The index must be below 16 to fit the high nibble, which the 16-color splash limit
		// keeps.
		w.writeByte(tInfo.paletteIndex << 4 | countFlag);

		if (countFlag != 0) {
			for (int k = 0; k < 4; k++) {
				b = (byte) ((bits >> (k * 8)) & 0xFF);
				if (b != 0) {
					w.writeByte(b);
				}
			}
		}
		return true;
	}


	/**
	 * Header 0xC0 plus the color index, a byte flagging which of four slot bytes follow, those
	 * bytes, then the triad color indices packed two per byte, low nibble first. Slots must be 0
	 * to 31.
	 */
	private void writeSplashPixels(DataWriter w,
			int colorIndex, List<SplashTriad> triads) throws IOException {
		w.writeByte((byte) (0xC0 | (colorIndex & 0x1F)));

		byte usedBytes = 0;
		int flag = 0;
		for (int i = 0; i < triads.size(); i++) {
			SplashTriad triad = triads.get(i);
			flag |= 1 << triad.slot;
			usedBytes |= 1 << (triad.slot / 8);
		}
		if (flag == 0 || usedBytes == 0) {
			LOG.warn("tile splash encode bytes flag error, full_bits:{}, bytes: {}",
					flag, usedBytes);
			throw new RuntimeException("tile splash encode bytes flag error");
		}
		w.writeByte(usedBytes); // which of the four flag bytes follow
		byte b;
		for (int k = 0; k < 4; k++) {
			b = (byte) ((flag >> (k * 8)) & 0xFF);
			if (b != 0) {
				w.writeByte(b);
			}
		}
		for (int i = 0; i < triads.size(); i+=2) {
			b = (byte) (triads.get(i).colorIndex & 0x0F);
			if (i + 1 < triads.size()) {
				b |= (triads.get(i + 1).colorIndex & 0x0F) << 4;
			}
			w.writeByte(b);
		}
	}

	/**
	 * Header 0xD0, a count byte (at most 255), then one short per triad. pos must be below 64,
	 * slot below 32 and colorIndex below 32 for the packed fields not to overlap.
	 */
	private void writeSplashTriads(DataWriter w, List<SplashTriad> triads)
			throws IOException {
		w.writeByte((byte) 0xD0);
		if (triads.size() > 0xFF) {
			throw new RuntimeException("tile splash triads size > 255 : " + triads.size());
		}
		w.writeByte((byte) triads.size());
		for (SplashTriad triad : triads) {
			w.writeShort(triad.pos | (triad.slot << 6) | (triad.colorIndex << 11));
		}
	}

	/**
	 * Replaces each 0xFF mark with the pixel to its left. A mark at the start of a row takes the
	 * first unmarked pixel to its right, and a fully marked row throws.
	 */
	private void fillReplacementColors(byte[] byteIndexedTile, int yStart,
			int y, int width) {
		for (int i = yStart; i < y; i++) {
			int pos = i * width;

			for (int x = 0; x < width; x++) {
				if (byteIndexedTile[pos + x] == (byte) 0xFF) {
					if (x > 0) {
						byteIndexedTile[pos + x] = byteIndexedTile[pos + x - 1];
					} else {
						// Fills the leading gap of marked pixels up to the first real color; the
						// loop then resumes past it.
						byte color = (byte) 0xFF;
						int nextX = x + 1;
						for (; nextX < width; nextX++) {
							if (byteIndexedTile[pos + nextX] == (byte) 0xFF) {
								continue;
							}
							color = byteIndexedTile[pos + nextX];
							break;
						}
						if (nextX >= width) {
							throw new RuntimeException("find replace color failed");
						}
						if (color != (byte) 0xFF) {
							for (; x < nextX; x++) {
								byteIndexedTile[pos + x] = color;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Writes one value per 8-pixel group, high bit first, with a bit set where the pixel differs
	 * from color1Idx. A last partial group is left-aligned. Example: width 10 gives one full
	 * group, then one value using its top two bits.
	 */
	public static void writeBitRows(DataWriter w2,
			byte color1Idx, byte color2Idx,
			int width, int yStart, int y, byte[] byteIndexedTile)
			throws IOException {

		int val;
		int cur, pos;
		byte color;
		int j;
		int bitWidth;

		// Width rounded down to a multiple of 8; the rest is handled after the loop.
		bitWidth = width - (width % 8);

		for (int ty = yStart; ty < y; ty++) {

			pos = ty * width;
			for (int tx = 0; tx < bitWidth; tx += 8) {
				for (j = 0; j < 8; j++) {
					color = byteIndexedTile[pos++];
					if (color == color1Idx) {
						continue;
					}
					break;
				}

				// Fast path: a group fully in color1 writes 0. Otherwise the scan stops at the
				// first differing pixel, and that pixel's bit is set before the rest of the group
				// is read.
				if (j == 8) {
					w2.write(0);
					continue;
				}

				// first pixel that differs from color1 sets the leading bit
				cur = 128 >> j;
				val = cur;
				j++;
				cur >>= 1;
				for (; j < 8; j++) {
					color = byteIndexedTile[pos++];
					if (color != color1Idx) {
						val |= cur;
					}
					cur >>= 1;
				}
				w2.write(val);

			}
			if (bitWidth < width) {
				val = 0;
				cur = 128;
				for (int tx = bitWidth; tx < width; tx ++) {
					color = byteIndexedTile[pos++];
					if (color != color1Idx) {
						val |= cur;
					}
					cur >>= 1;
				}
				w2.write(val);
			}
		}
	}

	/**
	 * Debug text of a 32x32 index image in hex, comma-separated, one CRLF line per row. Indices
	 * below 10 get a leading space.
	 */
	public static String dumpColorTable(byte[] byteIndexedTile) {
		StringBuilder sb = new StringBuilder(32*32 *3 + 32*2);
		int width = 32;
		int height = 32;
		for (int y = 0; y < height; y++) {
			int yIndex = y * width;
			for (int x = 0; x < width; x++) {
				int idx = yIndex + x;
				int colorIndex = byteIndexedTile[idx] & 0xFF;
				if (colorIndex < 0xA) {
					sb.append(' ');
				}
				sb.append(Integer.toHexString(colorIndex));
				sb.append(',');
			}
			sb.append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Counts set bits over all 32 positions, the same result as Integer.bitCount.
	 */
	public static int countSetBits(int value) {
		int set = 0;
		for (int i = 0, v = 1; i < 32; i++) {
			if (i > 0) {
				v <<= 1;
			}
			if ((value & v) != 0) {
				set++;
			}
		}
		return set;
	}

	/**
	 * Per-color data for one tile: its palette index, pixel count and color, plus row and column
	 * counts and a grid. encodeBitTiles orders colors with these, and extractLine pulls lines out
	 * of them. Counts are bytes, which is enough for a 32x32 tile.
	 */
	static class TileInfo implements Comparable<TileInfo> {

		int paletteIndex;
		int pixelCount;
		int color;

		byte[] rowCounts = new byte[32];
		byte[] colCounts = new byte[32];
		byte[] bothCounts = new byte[64];
		/**
		 * Grid values: 1 means an unclaimed pixel of this color, -1 a pixel already claimed by an
		 * extracted line, and 0 any other color.
		 */
		byte[][] pixelGrid = new byte[32][32];

		/**
		 * Number of rows and columns with at least 24 pixels of this color; -1 until computeStats
		 * runs.
		 */
		int popularRows = -1;
		int popularCols = -1;
		private HistogramUtil.Histogram rowStats = new HistogramUtil.Histogram();
		private HistogramUtil.Histogram colStats = new HistogramUtil.Histogram();
		private HistogramUtil.Histogram allStats = new HistogramUtil.Histogram();
		private boolean statsReady;

		TileInfo() {

		}
		TileInfo(int paletteIndex, int pixelCount, int color) {
			this.paletteIndex = paletteIndex;
			this.pixelCount = pixelCount;
			this.color = color;
			this.statsReady = false;
		}
		public void reset(int paletteIndex, int pixelCount, int color) {
			this.paletteIndex = paletteIndex;
			this.pixelCount = pixelCount;
			this.color = color;
			this.statsReady = false;

			rowStats.reset();
			colStats.reset();
			allStats.reset();

			clearCounts();
		}
		public void clearCounts() {
			System.arraycopy(emptyRow, 0, rowCounts, 0, 32);
			System.arraycopy(emptyRow, 0, colCounts, 0, 32);
			for (int j = 0; j < 32; j++) {
				System.arraycopy(emptyRow, 0, pixelGrid[j], 0, 32);
			}
		}
		/**
		 * Computed once per reset and cached by statsReady. Later extractLine changes do not
		 * refresh it.
		 */
		private void computeStats() {
			if (!statsReady) {
				popularRows = 0;
				popularCols = 0;
				for (int i = 0; i < 32; i++) {
					if (rowCounts[i] >= 24) {
						popularRows++;
					}
					if (colCounts[i] >= 24) {
						popularCols++;
					}
				}

				HistogramUtil.summarize(rowCounts, rowStats);
				HistogramUtil.summarize(colCounts, colStats);
				System.arraycopy(rowCounts, 0, bothCounts, 0, 32);
				System.arraycopy(colCounts, 0, bothCounts, 32, 32);
				HistogramUtil.summarize(bothCounts, allStats);
				statsReady = true;
			}
		}

		@Override
		public int compareTo(TileInfo o) {
			return compareWith(o);
		}

		/**
		 * Order, first to last: a lead of more than 256 pixels wins. Then, if either color's
		 * smaller histogram count is 4 or less, the higher count comes first. Then popular rows
		 * and columns are weighed, with more of them first. Then the lower mean of the combined
		 * histogram comes first when means differ by more than 0.1. Last, more pixels come first.
		 */
		public int compareWith(TileInfo o) {
			computeStats();
			o.computeStats();

			final int MIN_COUNT_DIFF = 0x100;
			if (this.pixelCount - o.pixelCount > MIN_COUNT_DIFF) {
				return -1;
			}
			if (o.pixelCount - this.pixelCount > MIN_COUNT_DIFF) {
				return 1;
			}

			// The smaller of the row and column histogram counts.
			int s1Count = Math.min(this.colStats.count, this.rowStats.count);
			int s2Count = Math.min(o.colStats.count, o.rowStats.count);

			if (s2Count > 4 && s1Count > 4) {
			} else {
				if (s2Count - s1Count != 0) {
					return s2Count - s1Count;
				}
			}
			// A color with no popular lines goes before one with some only when both counts are
			// above 8; otherwise the higher count leads.
			if (popularRows + popularCols == 0 && o.popularRows + o.popularCols > 0) {
				if (s1Count > 8 && s2Count > 8) {
					return -1;
				}
				return s2Count - s1Count;
			}
			if (popularRows + popularCols > 0 && o.popularRows + o.popularCols == 0) {
				if (s1Count > 8 && s2Count > 8) {
					return 1;
				}
				return s2Count - s1Count;
			}

			if (popularRows + popularCols > 0 && o.popularRows + o.popularCols > 0) {
				return (o.popularRows + o.popularCols) - (popularRows + popularCols);
			}

			final double MIN_STATS_DIFF = 0.1;
			double a1 = allStats.sum / allStats.count;
			double a2 = o.allStats.sum / o.allStats.count;
			if (Math.abs(a1 - a2) > MIN_STATS_DIFF) {
				return a1 < a2 ? -1 : 1;
			}
			return o.pixelCount - this.pixelCount;
		}

		/**
		 * Takes the row or column with the most unclaimed pixels (the first on ties, a row when
		 * equal) and copies it into lineMask. Its pixels are claimed, the crossing counts are
		 * lowered, and its own count is zeroed so it is not picked again. Returns false once no
		 * pixels remain. Example: row 5 with 20 against column 3 with 12 gives row 5.
		 */
		public boolean extractLine(Line lineMask) {
			int row = 0;
			byte maxRows = rowCounts[row];
			for (int i = 1; i < 32; i++) {
				if (maxRows < rowCounts[i]) {
					maxRows = rowCounts[i];
					row = i;
				}
			}

			int col = 0;
			byte maxCols = colCounts[col];
			for (int i = 1; i < 32; i++) {
				if (maxCols < colCounts[i]) {
					maxCols = colCounts[i];
					col = i;
				}
			}

			if (maxRows == 0 && maxCols == 0) {
				return false;
			}

			// pixelCount is the line's count, or 32 when every cell belongs to this color, claimed
			// or not, which lets encodeBitTiles skip full lines.
			if (maxRows >= maxCols) {
				lineMask.row = (byte) row;
				lineMask.col = (byte) -1;
				lineMask.pixelCount = maxRows;

				int pos = 0;
				int bits = 0;

				byte[] maskBits = lineMask.bits;
				for (int i = 0; i < 32; i++, pos++) {
					maskBits[pos] = pixelGrid[row][i];
					// Already-claimed cells count toward the full-line test but are not claimed
					// again.
					if (maskBits[pos] == -1) {
						bits++;
						continue;
					}

					if (maskBits[pos] != 1) {
						continue;
					}

					pixelGrid[row][i] = -1;
					colCounts[i]--;
					if (colCounts[i] < 0) {
						LOG.error("colsPixelNum < 0, row:{}, col: {}", row, i);
						throw new RuntimeException("colsPixelNum < 0");
					}
					bits++;
				}
				if (bits == 32) {
					lineMask.pixelCount = 32;
				}
				rowCounts[row] = 0;
			} else {
				lineMask.row = (byte) -1;
				lineMask.col = (byte) col;
				lineMask.pixelCount = maxCols;

				int bits = 0;
				int pos = 0;

				byte[] maskBits = lineMask.bits;
				for (int i = 0; i < 32; i++, pos++) {
					maskBits[pos] = pixelGrid[i][col];
					if (maskBits[pos] == -1) {
						bits++;
						continue;
					}

					if (maskBits[pos] != 1) {
						continue;
					}

					pixelGrid[i][col] = -1;

					rowCounts[i]--;
					if (rowCounts[i] < 0) {
						LOG.error("rowsPixelNum < 0, row:{}, col: {}", i, col);
						throw new RuntimeException("rowsPixelNum < 0");
					}
					bits++;
				}

				if (bits == 32) {
					lineMask.pixelCount = 32;
				}
				colCounts[col] = 0;
			}

			return true;
		}

		public void onRecycle() {
		}
	}

	/**
	 * An extracted line: row at 0 or more with col -1, or col at 0 or more with row -1. bits holds
	 * 32 grid values.
	 */
	static class Line {
		byte row = -1;
		byte col = -1;
		byte pixelCount = 0;
		byte[] bits = new byte[32];
	}

	/**
	 * A pixel position, a bit slot and a color index packed by writeSplashTriads.
	 */
	static class SplashTriad {


		byte pos;
		byte slot;
		byte colorIndex;

		SplashTriad(byte pos, byte slot, byte colorIndex) {
			this.pos = pos;
			this.slot = slot;
			this.colorIndex = colorIndex;
		}
	}

	/**
	 * Stack of reusable TileInfos, last in, first out. Objects beyond capacity are dropped.
	 * Returned objects are not cleared, so callers must reset them.
	 */
	private static class TileInfoPool {
		List<TileInfo> pool;
		int capacity;
		private TileInfoPool(int capacity) {
			this.capacity = capacity;
			this.pool = new ArrayList<TileInfo>(capacity);
		}

		TileInfo obtain() {
			if (pool.size() > 0) {
				return pool.remove(pool.size() - 1);
			} else {
				return new TileInfo();
			}
		}

		void recycle(TileInfo tileInfo) {
			if (pool.size() < capacity) {
				tileInfo.onRecycle();
				pool.add(tileInfo);
			}
		}
	}

	/**
	 * Sorts by pixel count, largest first; subtraction cannot overflow because counts are small
	 * and never negative.
	 */
	private static class TileCountComparator implements Comparator<TileInfo> {

		@Override
		public int compare(TileInfo o1, TileInfo o2) {
			return compareByCount(o1, o2);
		}

		public int compareByCount(TileInfo o1, TileInfo o2) {
			return (o2.pixelCount - o1.pixelCount);
		}
	}

	public int getMaxBlockSize() {
		return maxBlockSize;
	}

	public void setMaxBlockSize(int maxBlockSize) {
		this.maxBlockSize = maxBlockSize;
	}

	public int getColorLimit() {
		return colorLimit;
	}

	public void setColorLimit(int colorLimit) {
		this.colorLimit = colorLimit;
	}

	public int getMaxPaletteColors() {
		return maxPaletteColors;
	}

	public void setMaxPaletteColors(int maxPaletteColors) {
		this.maxPaletteColors = maxPaletteColors;
	}

	public boolean getPaletteReduce() {
		return paletteReduce;
	}

	public void setPaletteReduce(boolean flag) {
		this.paletteReduce = flag;
	}

	public boolean getSplashMode() {
		return splashMode;
	}

	public void setSplashMode(boolean flag) {
		this.splashMode = flag;
	}

	/**
	 * A cap: values above 80 are cut to 80, so this can only lower the chunk size.
	 */
	public void setTileChunkSize(int tileChunkSize) {
		this.tileChunkSize = Math.min(tileChunkSize, 80);
	}

	public void setLargeTileChunkSize(int largeTileChunkSize) {
		this.largeTileChunkSize = Math.min(largeTileChunkSize, 240);
	}

	public ImageQuality getImageQuality() {
		return imageQuality;
	}

	/**
	 * Adds colorDistance over adjacent pairs and divides by the full length, not the number of
	 * pairs. Example: two equal colors give 1.0/2 = 0.5.
	 */
	public static double averageColorDistance(int[] colors) {
		double sum = 0.0;
		for (int i = 0; i < colors.length - 1; i++) {
			sum += colorDistance(colors[i], colors[i + 1]);
		}
		return sum / (double) colors.length;
	}

	/**
	 * Returns 1 minus the mean absolute channel difference on a 0 to 1 scale, so equal colors give
	 * 1.0. Example: 0xFF0000 against 0x000000 gives 1 - 1/3, about 0.667.
	 */
	public static double colorDistance(int a, int b) {
		double red = Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)) / 255.0;
		double blue = Math.abs(((a >> 0) & 0xFF) - ((b >> 0) & 0xFF)) / 255.0;
		double green = Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF)) / 255.0;
		return 1.0 - (red + blue + green) / 3.0;
	}
}

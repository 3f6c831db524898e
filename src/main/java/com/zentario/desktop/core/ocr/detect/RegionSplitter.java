/*
 * Finds rectangular text fields inside a window of a row-major RGB pixel buffer, where each field
 * is made of exactly two colours. detectRegions stores the buffer and window in instance fields
 * and runs four steps that all edit the shared regions list. scanRows grows cells row by row from
 * segments of at most two colours, trimRegions shrinks each cell to its glyphs and then expands
 * it, splitTallRegions cuts tall cells into shorter ones, and removeRedundant drops nested, small
 * and single-colour cells. The survivors become Rectangles in buffer coordinates, and
 * detectRegions is synchronized because every step reads and writes that shared state.
 */
package com.zentario.desktop.core.ocr.detect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zentario.desktop.ocr.OcrDetector;
import com.zentario.desktop.ocr.OcrImageUtils;
import com.zentario.desktop.quantize.IndexedPalette;

// 将图像块切分为由两种颜色构成的字段区域
public class RegionSplitter implements OcrDetector {

	private static final Logger logger = LoggerFactory.getLogger(RegionSplitter.class);

	// 拆分字段时的最小间隔像素数
	private final int		  minGap		= 4;

	/**
	 * Working list of cells, reused by every call: in each Cell, right/bottom hold the left/top
	 * edge, cellWidth/cellHeight hold the exclusive right/bottom edge, charMap holds colour
	 * counts, and spanX/spanY bound horizontal expansion.
	 */
	private List<Cell>        regions       = new ArrayList<>();
	/**
	 * The buffer is addressed as y * stride + x; left, top, width and height give the window that
	 * scanRows reads.
	 */
	private int[]             pixels;
	private int               stride;
	private int               left;
	private int               top;
	private int               width;
	private int           	  height;

	private boolean           debug;
	/**
	 * Exposed through isInverted/setInverted, and splitTall through isDenoised/setDenoised.
	 */
	private boolean           trim          = true;
	private boolean           splitTall     = true;
	/**
	 * Read only by expandRegion, where a uniform last image row ends the downward growth.
	 */
	private int			  imageHeight;
	private List<int[]> pending;

	/**
	 * 检测图像块中的字段区域，返回其在像素缓冲中的矩形
	 */
	@Override
	public synchronized List<Rectangle> detectRegions(int[] pixels, int stride, int imageHeight, int left, int top, int width, int height) {

		// The list is cleared first because it persists across calls and getCells hands out this
		// same list.
		regions.clear();
		this.pixels = pixels;
		this.stride = stride;
		this.imageHeight = imageHeight;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;

		// 1. 扫描每行，获取字段区域
		scanRows();

		// 2. 字段剪切(裁剪空白区域)
		if(trim) {
			trimRegions(pixels, stride);
		}

		// 3. 将高度大的字段分割成小字段
		if(splitTall) {
			splitTallRegions();
		}

		// 4. 去除被包含的字段，以及高或宽太小的、只有单一颜色的字段
		removeRedundant();

		List<Rectangle> results = new ArrayList<>();
		for(int i = 0; i < regions.size(); i++) {
			Cell cell = regions.get(i);
			// Refreshes the minor (left) and major (top) colours on each surviving cell; the result
			// is not needed here.
			hasTwoColors(cell);
			// The stored edges are exclusive, so width is a difference: right 10 and cellWidth 40
			// give a 30-pixel-wide rectangle at x 10.
			int w = cell.cellWidth - cell.right;
			int h = cell.cellHeight - cell.bottom;
			results.add(new Rectangle(cell.right, cell.bottom, w, h));
		}
		return results;

	}

	// 扫描图像行，第一步
	private void scanRows() {
		// Holds the colours of the current row segment; a null from addColor is treated as a third
		// colour arriving.
		IndexedPalette palette = new IndexedPalette(1, 2);

		int ymax = top + height;
		int xmax = left + width;
		for (int y = top; y < ymax; y++) {
			int pixelY = y * stride;

			int xStart = left;
			// The palette is reset on each row, so no segment spans two rows.
			palette.clear();

			for (int xOffset  = left; xOffset < xmax; xOffset++) {
				int c = pixels[pixelY + xOffset] & 0xffffff;

				// A third colour ends the segment [xStart, xOffset): it is either handed to
				// splitRegion or shortened to a trailing run.
				if (palette.addColor(c, 1) == null) {
					// 字段达到3个颜色，可以分割
					if (canSplit(pixels, y, pixelY, xStart, xOffset, palette)) {

						// After the split, the new segment starts at the pixel that brought the
						// third colour, with only that colour counted.
						splitRegion(pixels, y, pixelY, xStart, xOffset, palette);
						palette.clear();
						palette.addColor(c, 1);
						xStart = xOffset;
					}
					else { // 无法分割字段
						// Entry 1's colour is kept only if its run really sits just before the
						// current pixel. For example, with xOffset 20 and count 3, x 16 to 18 are
						// tested, and if they match, the new segment starts at x 16 with that
						// colour and the new one.
						IndexedPalette.PaletteEntry pe = palette.getEntry(1);
						int oldColor = pe.color;
						int oldCount = pe.count;
						palette.clear();

						// 超过两个颜色，只能切割一个字段
						int countStart = pixelY + xOffset - oldCount - 1;
						if (!isRunOfColor(pixels, countStart, oldCount, oldColor)) {
							xStart = xOffset;
							palette.addColor(c, 1);
						}
						else {
							palette.addColor(oldColor, oldCount);
							xStart = xOffset - oldCount - 1;
							palette.addColor(c, 1);
						}
					}
				}
			}

			// Flushes the segment still open at the end of the row, up to the exclusive xmax.
			if (canSplit(pixels, y, pixelY, xStart, xmax, palette)) {
				splitRegion(pixels, y, pixelY, xStart, xmax, palette);
			}
		}

	}

	// cell1 是否完全位于 cell2 之内
	private boolean contains(Cell cell1, Cell cell2) {
		// Edges are compared inclusively, so two identical cells contain each other.
		return cell1.bottom >= cell2.bottom
			   && cell1.cellHeight <= cell2.cellHeight
			   && cell1.right >= cell2.right
			   && cell1.cellWidth <= cell2.cellWidth;
	}
	// 分割高度大于某一阈值的字段
	// 先按颜色统一的行拆分，无法拆分且仍过高的，按16行切块
	private void splitTallRegions() {
		// Indices are gathered first and removed at the end, so indices stay valid while
		// addRegionAuto appends new pieces.
		List<Integer> removed = new ArrayList<>();
		// The first loop's start index is fixed before any pieces are appended, so only the
		// original cells are visited; the pieces lie from initialSize on.
		int initialSize = regions.size();
		for (int i = regions.size() - 1; i >= 0; i--) {
			Cell cell = regions.get(i);
			// Cells under 20 rows tall are never split.
			if (cell.cellHeight - cell.bottom < 20) {
				continue;
			}

			// runStart marks the first non-uniform row of the current stripe; lastSplit marks the
			// uniform row that closed the last stripe.
			int runStart = -1, lastSplit = -1;
			boolean split = false;
			for (int row = cell.bottom; row < cell.cellHeight; row++) {
				if (isRowUniform(row, cell.right, cell.cellWidth)) {
					// A uniform row closes a stripe only if the stripe is longer than minGap.
					// Example: runStart 10 and a uniform row 16 give 6 > 4, so rows 10 to 15
					// become a cell.
					if (runStart > -1 && row - runStart > minGap) {
						if (lastSplit == -1) {
							// The parent is marked for removal once, on its first stripe.
							removed.add(i);
							split = true;
						}
						addRegionAuto(runStart, row, cell.right, cell.cellWidth);
						lastSplit = row;
						runStart = -1;
					}
				}
				else if (runStart == -1) {
					runStart = row;
				}
			}

			// The stripe still open at the bottom is kept only when at least one earlier stripe
			// was cut.
			if (runStart > -1 && lastSplit > -1 && cell.cellHeight > lastSplit) {
				addRegionAuto(runStart, cell.cellHeight, cell.right, cell.cellWidth);
			}

			int size = cell.cellHeight - cell.bottom;
			// With no stripe cut and a height of 31 or more, the cell is cut into 16-row chunks.
			// Example: rows 100 to 140 give 100–116, 116–132 and 132–140. A chunk without exactly
			// two colours is not added, but the parent is still removed.
			if (!split && size >= 31) {
				removed.add(i);
				split = true;
				int chunkSize = 16;
				for (int j = cell.bottom; j < cell.cellHeight; j += chunkSize) {
					int rightPos = j + chunkSize > cell.cellHeight ? cell.cellHeight : j + chunkSize;
					addRegionAuto(j, rightPos, cell.right, cell.cellWidth);
				}
			}
		}

		// 一次无法拆分到符合条件
		// 分两次拆分以满足小于31的条件
		for (int i = regions.size() - 1; i >= initialSize; i--) {
			Cell cell = regions.get(i);
			int size = cell.cellHeight - cell.bottom;
			if (size >= 31) {
				removed.add(i);
				int chunkSize = 16;
				for (int j = cell.bottom; j < cell.cellHeight; j += chunkSize) {
					int rightPos = j + chunkSize > cell.cellHeight ? cell.cellHeight : j + chunkSize;
					addRegionAuto(j, rightPos, cell.right, cell.cellWidth);
				}
			}
		}

		// Sorting and removing from the highest index down keeps the pending indices valid;
		// intValue selects remove by index, not by object.
		Collections.sort(removed);
		for (int i = removed.size() - 1; i >= 0; i--) {
			regions.remove(removed.get(i).intValue());
		}
	}

	// 裁剪字段到非背景色的矩形，再向四周扩展到字段颜色的边界
	private void trimRegions(int[] pixels, int stride) {
		for (int i = 0; i < regions.size(); i++) {
			// Cells that fail hasTwoColors keep their old left colour here.
			Cell c = regions.get(i);
			// Refreshes the minor colour (left), which the glyph bounds search needs.
			hasTwoColors(c);

			// The horizontal limits recorded while scanning; left and right growth never passes
			// them.
			int oleft = c.spanX;
			int oright = c.spanY;

			// 找到字段中非背景色的小矩形
			Rectangle bounds = OcrImageUtils.findGlyphBounds(pixels, this.stride, c.right, c.bottom, c.cellWidth, c.cellHeight, c.left);

			// The glyph bounds are turned into exclusive right and bottom edges.
			c.right = bounds.x;
			c.bottom = bounds.y;
			c.cellWidth = bounds.x + bounds.width;
			c.cellHeight = bounds.y + bounds.height;

			// 向上下扩展小矩形，直至遇到字段外的颜色或者一行色彩统一
			expandRegion(pixels, stride, c);

			// 向左拓展，直到出现不属于字段的颜色
			boolean found = false;
			// Walks leftwards column by column and stops at the first column holding a colour
			// outside charMap; the edge then lies just right of it, or at oleft if no such column
			// exists.
			for (int x = c.right - 1; x >= oleft; x--) {
				for (int y = c.bottom, offset = c.bottom * stride + x; y < c.cellHeight; y++, offset += stride) {
					int cc = pixels[offset] & 0xffffff;
					if (c.charMap.get(cc) == null) {
						found = true;
						c.right = x + 1;
						break;
					}
				}
				if (found) break;
			}
			if (!found) {
				c.right = oleft;
			}

			// 向右拓展，直到出现不属于字段的颜色
			found = false;
			// Walks rightwards the same way; the first column with a foreign colour becomes the
			// exclusive right edge.
			for (int x = c.cellWidth; x < oright; x++) {
				for (int y = c.bottom, offset = c.bottom * stride + x; y < c.cellHeight; y++, offset += stride) {
					int cc = pixels[offset] & 0xffffff;
					if (c.charMap.get(cc) == null) {
						found = true;
						c.cellWidth = x;
						break;
					}
				}
				if (found) break;
			}
			if (!found) {
				c.cellWidth = oright;
			}

			// Runs again because the columns changed, which can change which rows are uniform or
			// foreign.
			expandRegion(pixels, stride, c);
		}
	}

	// 向上下扩展字段，直到遇到字段外的颜色，或是色彩统一的行
	private void expandRegion(int[] pixels, int stride, Cell c) {
		// 上
		boolean found = false;
		// Upward growth stops at a row with a foreign colour or at a uniform row, both excluded;
		// if row 0 is reached with neither, the top edge stays unchanged.
		for (int y = c.bottom - 1; y >= 0; y--) {
			int rowOffset = y * stride;
			for (int x = c.right; x < c.cellWidth; x++) {
				int cc = pixels[rowOffset + x] & 0xffffff;
				if (c.charMap.get(cc) == null) {
					c.bottom = y + 1;
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}

			if (isRowUniform(y, c.right, c.cellWidth)) {
				c.bottom = y + 1;
				break;
			}
		}

		// 下
		found = false;
		// The loop has no practical row limit; it ends at the buffer end, at a foreign colour, or
		// at two uniform rows in a row.
		main: for (int y = c.cellHeight; y < Integer.MAX_VALUE; y++) {
			int rowOffset = y * stride;
			if (rowOffset >= pixels.length) {
				// reached the end of the pixel buffer
				c.cellHeight = y;
				break;
			}
			for (int x = c.right; x < c.cellWidth; x++) {
				int cc = pixels[rowOffset + x] & 0xffffff;
				if (c.charMap.get(cc) == null) {
					c.cellHeight = y;
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}

			if (isRowUniform(y, c.right, c.cellWidth)) {
				// A single uniform row is passed over; growth stops only when the next row is
				// uniform too or this is the last image row, and the first uniform row is then
				// excluded.
				if (y == imageHeight - 1 || isRowUniform(y + 1, c.right, c.cellWidth)) {
					c.cellHeight = y;
					break main;
				}
			}
		}
	}

	// 除掉一切无效字段和被包含的字段
	private void removeRedundant() {
		// Orders cells by top, then bottom, left and right edge, so the scans below can stop
		// early.
		Collections.sort(regions, new Comparator() {
			int compare(Cell c1, Cell c2) {
				if (c1.bottom != c2.bottom) {
					return c1.bottom - c2.bottom;
				}
				else if (c1.cellHeight != c2.cellHeight) {
					return c1.cellHeight - c2.cellHeight;
				}
				else if (c1.right != c2.right) {
					return c1.right - c2.right;
				}
				else {
					return c1.cellWidth - c2.cellWidth;
				}
			}

			@Override
			public int compare(Object o1, Object o2) {
				return this.compare((Cell)o1, (Cell)o2);
			}
		});

		// 从后往前，去掉位于其他字段之内的字段
		Cell prev = null;
		// Walks from the end; prev is the last kept cell, a quick first test before searching both
		// ways.
		for (int pos = regions.size() - 1; pos >= 0; pos--) {
			Cell c = regions.get(pos);

			if (prev != null) {
				if (contains(c, prev)) {
					regions.remove(pos);
					continue;
				}
			}

			boolean contains = false;

			// 向前查找
			for (int j = pos - 1; j >= 0; j--) {
				Cell c2 = regions.get(j);
				if (contains(c, c2)) {
					contains = true;
					break;
				}
				else if (c2.cellHeight < c.bottom) {
					break;
				}
			}

			// 向后查找
			if (!contains) {
				// Searches later cells; they start at c's top or below, so the search stops once
				// one starts below c's bottom edge. Of two identical cells, the later one is
				// removed and the earlier one then survives.
				for (int  j = pos + 1; j < regions.size(); j++) {
					Cell c2 = regions.get(j);
					if (contains(c, c2)) {
						contains = true;
						break;
					}
					else if (c2.bottom > c.cellHeight) {
						break;
					}
				}
			}

			if (contains) {
				regions.remove(pos);
			}
			else {
				prev = c;
			}
		}

		for (int i = regions.size() - 1; i >= 0; i--) {
			Cell c = regions.get(i);
			int width = c.cellWidth - c.right;
			int height = c.cellHeight - c.bottom;

			// Example: a 30-by-5 cell is dropped for height, a 20-by-10 cell for width.
			if (height < 6 || width < 24 || c.charMap.size() == 1) {
				regions.remove(i);
			}
		}
	}

	/**
	 * 某行内的字段色彩是否统一
	 */
	private boolean isRowUniform(int y, int fromX, int toX) {
		int yOffset = y * stride;
		// The first pixel is the reference, so a one-pixel range counts as uniform.
		int cur = pixels[yOffset + fromX] & 0xffffff;

		for (int x = fromX + 1; x < toX; x++) {
			if ((pixels[yOffset + x] & 0xffffff) != cur) {
				return false;
			}
		}

		return true;
	}

	/**
	 *  当前行段能否作为一个字段分割出来
	 */

	private boolean canSplit(int[] pixels, int y, int pixelY, int xStart, int xOffset, IndexedPalette palette) {
		// 计数少于4，不值得分割
		if (palette.getTotalCount() < 4) {
			// Segments of fewer than four pixels are never split off.
			return false;
		}

		// 某色只出现一次且恰好位于段端点，不分割
		if (palette.getCount(0) == 1 && (pixels[pixelY + xStart] & 0xffffff) == (palette.getColor(0) & 0xffffff)) {
			return false;
		}
		// A colour seen once, as the segment's last pixel, blocks the split, just as for the first
		// pixel above.
		if (palette.getCount(1) == 1 && (pixels[pixelY + xOffset - 1] & 0xffffff) == (palette.getColor(1) & 0xffffff)) {
			return false;
		}

		// 某色出现两次且恰好位于段的两端，不分割
		if (palette.getCount(0) == 2 || palette.getCount(1) == 2) {
			// When both counts are 2, entry 1 is tested. Example: five pixels with one colour
			// twice, at both ends, around three of the other colour are not split.
			int secondColor = palette.getColor(0) & 0xffffff;
			if (palette.getCount(1) == 2) {
				secondColor = palette.getColor(1) & 0xffffff;
			}

			if ((pixels[pixelY + xStart] & 0xffffff) == secondColor
			    && (pixels[pixelY + xOffset - 1] & 0xffffff) == secondColor) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 当前行应对找到的字段进行分割
	 */
	private void splitRegion(int[] pixels, int y, int rowOffset, int xStart, int xOffset, IndexedPalette palette) {
		// Entries whose index is -1 are skipped; the sorted list is compared against existing
		// cells.
		List<Integer> colors = new ArrayList<>();
		for (int i = 0; i < palette.getUsedCount(); i++) {
			IndexedPalette.PaletteEntry pe = palette.getEntry(i);
			if (pe.index == -1) continue;
			colors.add(pe.color);
		}
		Collections.sort(colors);

		// find a region ending at this row that overlaps the segment horizontally
		for (int i = regions.size() - 1; i >= 0; i--) {
			Cell c = regions.get(i);
			// A cell matches if its exclusive bottom edge is this row, meaning it ended on the
			// previous row, and it overlaps the segment horizontally; newer cells are tried first.
			if (c.cellHeight == y && c.right < xOffset && c.cellWidth > xStart) {

				// The merge must not exceed two colours: a cell with {A,B} and a segment with
				// {A,C} give 1 + 2 = 3, so the cell is skipped. A one-colour cell and a one-colour
				// segment always merge.
				boolean theSame = colors.size() > 1 || c.charMap.size() > 1;
				if (theSame) {
					int dif = 0;

					for (int cidx = 0; cidx < colors.size(); cidx++) {
						Integer c2 = colors.get(cidx);
						if (c.charMap.get(c2) == null) {
							dif++;
							break;
						}
					}

					if (dif + c.charMap.size() > 2) {
						continue;
					}
				}

				addColors(c, palette);

				// The cell narrows to the overlap, while spanX/spanY widen to the union, which
				// later bounds trimRegions.
				int newLeft = Math.max(c.right, xStart);
				int newRight = Math.min(c.cellWidth, xOffset);
				int newXSpan = Math.min(c.spanX, xStart);
				int newYSpan = Math.max(c.spanY, xOffset);

				// Columns left of the overlap, wider than minGap, become their own cell, and their
				// counts are taken out of c. If that area has more than two colours, counts is
				// null and nothing is added or subtracted.
				if (newLeft - c.right > minGap) {
					Map<Integer, Integer> counts = countColors(c.bottom, c.cellHeight, c.right, newLeft);
					addRegionWithColors(c.bottom, c.cellHeight, c.right, newLeft, counts);
					if (counts != null) {
						subtractColors(c, counts);
					}
				}

				if (c.cellWidth - newRight > minGap) {
					Map<Integer, Integer> counts = countColors(c.bottom, c.cellHeight, newRight, c.cellWidth);
					addRegionWithColors(c.bottom, c.cellHeight, newRight, c.cellWidth, counts);
					if (counts != null) {
						subtractColors(c, counts);
					}
				}

				// The cell now reaches down to include row y.
				c.cellHeight = y + 1;
				c.right = newLeft;
				c.cellWidth = newRight;
				c.spanX = newXSpan;
				c.spanY = newYSpan;
				return;
			}
		}

		// With no matching cell, the segment starts a one-row cell, which addRegion keeps only if
		// it has exactly two colours.
		addRegion(y, y + 1, xStart, xOffset, palette);
	}

	// 从字段的颜色计数中减去给定计数，计数不大于0的颜色被去掉
	private void subtractColors(Cell cell, Map<Integer, Integer> counts) {
		if (counts == null) return;

		for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
			Integer key = e.getKey();
			Integer val = cell.charMap.get(key);
			if (val == null) {
				val = 0;
			}
			// Example: {A:10, B:5} minus {A:3, B:5} leaves {A:7}.
			int nv = val - e.getValue();
			if (nv > 0) {
				cell.charMap.put(key, nv);
			}
			else {
				cell.charMap.remove(key);
			}
		}
	}

	/**
	 * Returns null if the rectangle has more than two colours, and an empty map for an empty
	 * rectangle, which then fails hasTwoColors.
	 */
	private Map<Integer, Integer> countColors(int top, int bottom, int left, int right) {
		IndexedPalette palette = new IndexedPalette(1, 2);
		for (int
		         y = top; y < bottom; y++) {
			int rowOffset = y * stride;
			for (int x = left; x < right; x++) {
				int c = pixels[rowOffset + x] & 0xffffff;
				Object i = palette.addColor(c, 1);
				// 超过两种颜色
				if (i == null) {
					logger.debug("calc color num failed, large than 2 colors. rc=[{},{},{},{}]",new Object[]{left, top, right - left, bottom - top});
					return null;
				}
			}
		}

		Map<Integer, Integer> m = new HashMap<>();
		accumulateColors(m, palette);
		return m;
	}

	// 将调色板的颜色计数累加到本字段
	private void addColors(Cell cell, IndexedPalette palette) {
		accumulateColors(cell.charMap, palette);
	}

	/**
	 * Adds each palette count onto any count already in the map.
	 */
	private void accumulateColors(Map<Integer, Integer> m, IndexedPalette palette) {
		for (int i = 0; i < palette.getUsedCount(); i++) {
			IndexedPalette.PaletteEntry pe = palette.getEntry(i);
			if (pe.index == -1) continue;
			Integer val = m.get(pe.color);
			if (val == null) val = 0;

			m.put(pe.color, val + pe.count);
		}
	}

	/**
	 * 添加一个子字段
	 */
	private Cell addRegion(int top, int bottom, int left, int right, IndexedPalette palette) {
		Cell r = new Cell();
		r.right = left;
		r.cellWidth = right;
		r.bottom = top;
		r.cellHeight = bottom;
		// New cells may later expand across the whole row, from 0 to stride.
		r.spanX = 0;
		r.spanY = stride;

		addColors(r, palette);

		if (!hasTwoColors(r)) {
			return null;
		}

		regions.add(r);

		return r;
	}

	private Cell addRegionAuto(int top, int bottom, int left, int right) {
		return addRegionWithColors(top, bottom, left, right, countColors(top, bottom, left, right));
	}

	// 添加一个子区域
	private Cell addRegionWithColors(int top, int bottom, int left, int right, Map<Integer, Integer> counts) {
		Cell r = new Cell();
		r.right = left;
		r.cellWidth = right;
		r.bottom = top;
		r.cellHeight = bottom;
		r.spanX = 0;
		r.spanY = stride;

		// The cell is built before the null check, but it is added only when the counts exist and
		// hold exactly two colours.
		if (counts == null) {
			return null;
		}
		else {
			r.charMap.putAll(counts);
		}

		if (!hasTwoColors(r)) {
			return null;
		}

		regions.add(r);
		return r;
	}

	// 字段须恰好有两种颜色；记录出现最少和最多的颜色
	private boolean hasTwoColors(Cell region) {
		if (region.charMap.size() < 2) {
			return false; // only one color
		}
		if (region.charMap.size() > 2) {
			// 超过两种颜色
			return false;
		}

		// The colour with the lower count goes to left and the higher to top. With equal counts,
		// neither test passes, so both take the first key in the map's iteration order.
		Map.Entry<Integer, Integer> lightest, darkest;

		Iterator<Map.Entry<Integer, Integer>> it = region.charMap.entrySet().iterator();
		lightest = it.next();
		darkest = lightest;
		while (it.hasNext()) {
			Map.Entry<Integer, Integer> e = it.next();
			if (e.getValue() < lightest.getValue()) {
				lightest = e;
			}
			else if (e.getValue() > darkest.getValue()) {
				darkest = e;
			}
		}

		region.left = lightest.getKey();
		region.top = darkest.getKey();

		return true;
	}

	/**
	 * 某段色彩，是否都是一样的 c 色彩
	 */
	private boolean isRunOfColor(int[] pixels, int start, int length, int c) {
		// Compares only the low 24 bits; a length of 0 returns true.
		int end = start + length;
		for (int p = start; p < end; p++) {
			if ((pixels[p] & 0xffffff) != (c & 0xffffff)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 自定义过滤，这里原样返回
	 */
	@Override public List<Rectangle> filterRegions(List<Rectangle> regions) {
		return regions;
	}

	@Override
	public boolean isInverted() {
		// Reports the trim flag, which decides whether step 2 runs; isDenoised likewise reports
		// splitTall for step 3.
		return trim;
	}

	@Override
	public void setInverted(boolean inverted) {
		this.trim = inverted;
	}

	@Override
	public boolean isDenoised() {
		return splitTall;
	}

	@Override
	public void setDenoised(boolean denoised) {
		this.splitTall = denoised;
	}

	@Override
	public boolean isDebug() {
		return debug;
	}

	@Override
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public List<Cell> getCells() {
		// Returns the live list, which the next detectRegions call clears and refills.
		return regions;
	}

	@Override
	public Cell getCell(int index) {
		return regions.get(index);
	}


	/**
	 * Copies each window row to the image's row y from column 0, then draws the cells at their
	 * buffer coordinates and writes a PNG named by the current time; write failures are only
	 * printed.
	 */
	private BufferedImage dumpDebugImage() {
		int[] buf = new int[width];
		int maxY = height;
		BufferedImage bi = new BufferedImage(stride, maxY, BufferedImage.TYPE_INT_RGB);

		for (int y = 0; y < maxY; y++) {
			int pixelY = (top + y) * stride + left;
			System.arraycopy(pixels, pixelY, buf, 0, width);
			bi.getRaster().setDataElements(0, y, width, 1, buf);
		}

		Color c1 = new Color(255, 0, 0, 64);
		Color c2 = new Color(255, 0, 0, 128);
		Graphics2D g = bi.createGraphics();
		for (int i = 0; i < regions.size(); i++) {
			Cell c = regions.get(i);
			g.setColor(c1);
			g.fillRect(c.right, c.bottom, c.cellWidth - c.right, c.cellHeight - c.bottom);
			g.setColor(c2);
			g.drawRect(c.right, c.bottom, c.cellWidth - c.right, c.cellHeight - c.bottom);
		}
		g.dispose();

		try {
			ImageIO.write(bi, "png", new File(
				"/tmp/divide-" + System.currentTimeMillis() + ".png"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bi;
	}

}

/*
 * Builds key frames for a recorded desktop session by keeping an ordered list of command nodes
 * that together redraw the current screen. processCommand turns each drawable command into one
 * node per target rectangle, and COPY, SIZE and cache commands update the list, the screen size or
 * the render cache instead. Before each key frame is taken, prune uses the renderer's screen
 * buffer as a coverage mask to drop nodes that newer nodes hide, and can remove repeated or
 * visually redundant nodes. newKeyFrame then snapshots the nodes, the cache contents and the
 * timing of the last command seen. A SIZE command must arrive before the first prune, because the
 * mask buffer is only allocated by resize.
 */
package com.zentario.desktop.keyframe;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.cache.RenderCache;
import com.zentario.desktop.cache.RenderCache.CursorRecord;
import com.zentario.desktop.cache.RenderCache.Record;
import com.zentario.desktop.cache.RenderCacheImpl;
import com.zentario.desktop.cache2.IntArrayPool;
import com.zentario.desktop.command.CopyCommand;
import com.zentario.desktop.command.RasterCommand;
import com.zentario.desktop.command.RegionCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.connection.session.CachedFont;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexedKeyFrameGenerator implements KeyFrameSource {
	private static final Logger log = LoggerFactory.getLogger(IndexedKeyFrameGenerator.class);
	private static final String NAME = "IDX_1.0.0";
	private final CommandStore commandStore; // optional
	/**
	 * Collecting render cache; cache commands update it, and its bitmaps, rasters and cursors are
	 * copied into every key frame.
	 */
	private RenderCache cache = new RenderCacheImpl();
	// internal node store start
	private LinkedList<CommandNode> nodes = new LinkedList<CommandNode>();
	/**
	 * Backing array of the renderer's screen image, set by resize; prune uses it as a coverage
	 * mask and redundancy checks draw real pixels into it.
	 */
	private int[] pixels;
	/**
	 * Mask colour counter, reset to 64 by clearPixels and advanced by nextColor.
	 */
	private int colorSeed;
	private int screenWidth;
	private int screenHeight;
	// internal node store end
	private long lastIndex;
	/**
	 * Create time of the first command, used as the zero point for timeOffset.
	 */
	private long baseTime;
	private long timeOffset;
	/**
	 * Next frame id; each key frame gets the current value, then it is incremented.
	 */
	private int keyFrameCount;
	/**
	 * Renderer whose screen buffer is aliased by pixels; removeRedundantImages also replays nodes
	 * on it.
	 */
	private DesktopCommandRenderer renderer;
	private boolean redundancyCheck = true;
	private boolean recording = true;
	/**
	 * Separate renderer that receives every command, so it tracks the full session independently
	 * of node pruning.
	 */
	private DesktopCommandRenderer recorder;

	public IndexedKeyFrameGenerator(CommandStore commandStore) {
		this.commandStore = commandStore;
		this.renderer = new DesktopCommandRenderer(DeskProtocol.RDP);
		cache.setCollecting(true);
		if (this.recording) {
			this.recorder = new DesktopCommandRenderer(DeskProtocol.RDP);
		}
	}

	public String getName() {
		return NAME;
	}

	public RenderCache getRenderSource() {
		return cache;
	}

	/**
	 * Adds the command to the node list; returns false if the command is not drawable.
	 */
	public synchronized boolean processCommand(Command command) {
		// Zero marks "not set yet", so if the first command's create time is 0 the next command
		// sets the base again.
		if (baseTime == 0) {
			baseTime = command.getCreateTime();
		}
		// Recorder failures are printed and ignored so they never stop node building.
		if (recording) {
			try {
				recorder.renderCommand(command);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		List<Rectangle> bounds = null;
		List<Record> bindings = null;
		Rectangle rect;
		CommandType type = command.getType();
		switch (type) {
		case BITMAP_CACHE_COMMAND:
		case RASTER_CMD:
		case CURSOR_CMD:
		case CACHECURSOR_CMD: {
			// Cache commands update the cache first; the records they return are attached to the
			// nodes below so replay can restore the images.
			bindings = cache.applyCommand(command);
			// A cache op of 0 only changes the cache and adds no node.
			if (command.getCacheOp() == 0) {
				return true;
			}
			break;
		}
		case TILE_CMD: {
			RegionCommand g = (RegionCommand) command;
			// Tile commands contribute one node per region instead of one for their bounds.
			bounds = identity(g.getRegions());
			break;
		}
		case COPY_CMD: {
			// Copies rewrite existing nodes and return before the drawable check, so a copy never
			// gets a node of its own.
			handleCopy(command);
			updateTiming(command);
			return true; // !!!! EXIT HERE
		}
		case SIZE_CMD: {
			SizeCommand g = (SizeCommand) command;
			// Size commands set the screen dimensions and mask buffer and add no node.
			resize(g.getWidth(), g.getHeight());
			updateTiming(command);
			return true;
		}
		}

		// Cache commands with a non-zero op also reach this check and need to be drawable to add
		// nodes.
		if (!command.isDrawable()) {
			return false;
		}

		// Without regions the command's own bounds become the single node rectangle.
		if (bounds == null) {
			rect = command.getBounds();
			bounds = new ArrayList<Rectangle>();
			bounds.add(rect);
		}

		updateTiming(command);
		// Only multi-region commands are clipped; a single bounds node draws the whole command.
		boolean clipped = bounds.size() > 1;
		// Hidden nodes are the ones prune treats as occluders: they mark the mask and can hide
		// older nodes.
		boolean hidden = isCacheable(command); // tag to prune
		for (Rectangle bound : bounds) {
			// Nodes store left/top/right/bottom edges, so a 10x5 rectangle at (2,3) becomes
			// (2,3,12,8).
			CommandNode next = new CommandNode(command, bound.x, bound.y, bound.x + bound.width, bound.y + bound.height);
			if (clipped) {
				next.setClip(bound);
			}
			next.hidden = hidden;
			next.setBindings(bindings);
			addNode(next);
		}
		return true;
	}

	/**
	 * Each call moves the frame stamp to this command, so a key frame records the last command
	 * folded into the nodes.
	 */
	private void updateTiming(Command command) {
		lastIndex = command.getIndex();
		timeOffset = command.getCreateTime() - baseTime;
	}

	/**
	 * Applies a screen-to-screen copy to the node list by duplicating the nodes that draw the
	 * source area into the destination.
	 */
	private void handleCopy(Command command) {
		CopyCommand g = (CopyCommand) command;
		Rectangle src = g.getSourceRect();
		Rectangle dst = g.getBounds();

		// Prune without the redundancy check once the list exceeds 10240 nodes, keeping the scans
		// below cheaper.
		if (nodes.size() > 10 * 1024) {
			prune(false);
		}
		// For a copy from (0,0,100,50) to x=10,y=20, the copies move by (10,20) and are clipped to
		// the destination.
		List<CommandNode> within = findNodesWithin(src.x, src.y, src.x + src.width, src.y + src.height);
		int xOffset = dst.x - src.x;
		int yOffset = dst.y - src.y;
		shiftNodes(within, xOffset, yOffset, dst);
		// Removal runs after the copies are made and before they are added, so the copies survive
		// even when source and destination overlap.
		removeNodesWithin(dst.x, dst.y, dst.x + dst.width, dst.y + dst.height);

		// concat
		for (CommandNode node : within) {
			// Appending places the moved copies after every older node, so they replay on top.
			addNode(node);
		}
	}

	private void addNode(CommandNode node) {
		nodes.add(node);
	}

	/**
	 * Only nodes lying entirely inside the area are removed and released; partly overlapping nodes
	 * stay.
	 */
	private void removeNodesWithin(int left, int top, int right, int bottom) {
		Iterator<CommandNode> itr = nodes.iterator();
		while (itr.hasNext()) {
			CommandNode node = itr.next();
			if (node.clipLeft >= left && node.clipRight <= right && node.clipTop >= top && node.clipBottom <= bottom) {
				itr.remove();
				node.release();
			}
		}
	}

	private void shiftNodes(List<CommandNode> within, int xOffset, int yOffset, Rectangle dst) {
		for (CommandNode node : within) {
			node.offset(xOffset, yOffset);
			node.setClip(dst);
		}
	}

	/**
	 * The overlap test is strict, so a node whose edge only touches the area is not copied; each
	 * match is added as a new node built from the original.
	 */
	private List<CommandNode> findNodesWithin(int left, int top, int right, int bottom) {
		List<CommandNode> list = new ArrayList<CommandNode>();
		for (CommandNode node : nodes) {
			if (node.clipRight > left && node.clipLeft < right && node.clipBottom > top && node.clipTop < bottom) {
				list.add(new CommandNode(node));
			}
		}
		return list;
	}

	/**
	 * Non-raster commands always count as occluders; raster commands do so by op and cache id as
	 * listed.
	 */
	private boolean isCacheable(Command cmd) {
		switch (cmd.getType()) {
		case RASTER_CMD: {
			RasterCommand r = (RasterCommand) cmd;
			switch (r.getOp()) {
			case 0:
				return r.getCacheId() == 12;
			case 1:
			case 2:
			case 5:
				return false;
			default:
				return true;
			}
		}
		default:
			return true;
		}
	}

	public DesktopCommandRenderer getCommandRendererImpl() {
		return recorder;
	}

	/**
	 * Frame counter, timing and the screen buffer are kept; only nodes and cache contents are
	 * dropped.
	 */
	public synchronized void clear() {
		for (CommandNode node : nodes) {
			node.release();
		}
		nodes.clear();
		cache.clear();
	}

	/**
	 * Returns null when no nodes exist, which createKeyFrame passes on.
	 */
	public synchronized KeyFrameImpl newKeyFrame() {
		if (nodes.isEmpty()) {
			return null;
		}
		// The full prune, including the redundancy check, runs only here.
		prune(true);
		int index = keyFrameCount++;
		KeyFrameImpl keyFrame = new KeyFrameImpl();
		keyFrame.setFrameId(index);
		keyFrame.setCmdIndex(lastIndex);
		keyFrame.setTime(timeOffset);
		keyFrame.setWidth(screenWidth);
		keyFrame.setHeight(screenHeight);
		// The frame gets its own list of new nodes, so later changes to the live list do not
		// reorder the frame's list.
		keyFrame.setNodes(copyNodes(nodes));
		keyFrame.setTiles(getBitmaps());
		keyFrame.setMasks(getFonts());
		keyFrame.setImages(getTiles());
		keyFrame.setCursor(cache.getCursorInfo());

		nodes.iterator();

		// Above 1024 nodes, nodes one pixel wide or high or less are dropped from the live list
		// after the snapshot, so this frame still contains them.
		if (nodes.size() > 1024) {
			Iterator<CommandNode> itr = nodes.iterator();
			while (itr.hasNext()) {
				CommandNode node = itr.next();
				if (node.clipRight - node.clipLeft <= 1 || node.clipBottom - node.clipTop <= 1) {
					itr.remove();
				}
			}
		}
		return keyFrame;
	}

	private List<CommandNode> copyNodes(List<CommandNode> nodes) {
		List<CommandNode> out = new ArrayList<CommandNode>(nodes.size());
		Iterator<CommandNode> itr = nodes.iterator();
		while (itr.hasNext()) {
			out.add(new CommandNode(itr.next()));
		}
		return out;
	}

	// 遍历所有Node，找出可优化的
	private void prune(boolean useRedundancyCheck) {
		int fts = 0;
		LinkedList<CommandNode> redundantList = new LinkedList<CommandNode>(); // 可疑的冗余图片
		clearPixels();
		// Walking from newest to oldest lets the mask hold the area already covered by later
		// occluders when each older node is tested.
		Iterator<CommandNode> itr = nodes.descendingIterator();
		while (itr.hasNext()) {
			CommandNode node = itr.next();
			// A node whose whole area is already covered by newer occluders can never show, so it
			// is removed and released.
			if (isFilled(node.clipLeft, node.clipTop, node.clipRight, node.clipBottom)) {
				itr.remove(); // 理论上自然覆盖掉
				node.release();
			} else {
				if (node.hidden) { // cond 1
					// Only narrow or short occluders, 10 pixels or less in width or height, become
					// redundancy candidates, with the area still visible recorded.
					if (useRedundancyCheck && redundancyCheck
							&& (node.clipRight - node.clipLeft <= 10 || node.clipBottom - node.clipTop <= 10)) {
						node.rectangles = findUnfilledRects(node.clipLeft, node.clipTop, node.clipRight, node.clipBottom);
						// addFirst during the backward walk leaves the candidates oldest first,
						// the order removeRedundantImages meets them.
						redundantList.addFirst(node);
					}
					markNode(node);
				} else if (fts < 10 && getSpecialOpCode(node.command) != 0) { // cond 2
					fts++;
				}
			}
		}

		// The history trim runs only when the backward walk found at least 10 special-op nodes.
		if (fts >= 10) { // 清理历史指令
			trimHistory();
		}
		if (redundantList.size() > 10) { // 清理可能的冗余图片
			removeRedundantImages(redundantList);
		}
	}

	// 清理冗余图片
	private void removeRedundantImages(LinkedList<CommandNode> redundantList) {
		// Replays all nodes in order on the renderer and removes each candidate whose drawing
		// leaves its visible area unchanged. Errors are logged and the remaining nodes are kept.
		try {
			KeyFrameRenderer renderer2 = new KeyFrameRenderer();
			renderer2.init(commandStore, renderer);
			renderer.flushDisplay();
			// Pooled snapshot buffer, regrown when a candidate is larger: a 100x100 node needs
			// 10000 entries, above the initial 8192.
			int[] buff = IntArrayPool.get(8192);
			Iterator<CommandNode> itr = nodes.iterator();
			while (itr.hasNext() && redundantList.size() > 0) {
				CommandNode node = itr.next();
				int[] tmp = null;
				List<Rectangle> rects = node.rectangles;
				// Capture the candidate's area before drawing it so the result can be compared
				// with and restored.
				if (rects != null) { // cond 0
					int len = (node.clipRight - node.clipLeft) * (node.clipBottom - node.clipTop);
					if (buff.length < len) {
						IntArrayPool.release(buff);
						buff = IntArrayPool.get(len);
					}
					tmp = buff;
					copyFromScreen(tmp, node.clipLeft, node.clipTop, node.clipRight, node.clipBottom);
				}
				renderer2.renderNode(node);
				if (rects != null) { // cond 1
					boolean identical = true;
					for (int i = 0, len = rects.size(); i < len; i++) {
						// Only the rectangles left unfilled during prune are compared, because
						// covered parts are redrawn by newer occluders anyway.
						if (!matchesScreen(tmp, rects.get(i), node)) { // cond 2
							identical = false;
							break;
						}
					}
					if (identical) {
						// Putting the snapshot back makes the screen look as if the removed node
						// had never drawn, which keeps later comparisons accurate.
						copyToScreen(tmp, node.clipLeft, node.clipTop, node.clipRight, node.clipBottom);
						itr.remove();
						node.release();
					}
					// Once every candidate has been checked the loop ends without replaying the
					// remaining nodes.
					redundantList.remove(node);
				}
			}
			IntArrayPool.release(buff);
		} catch (Exception e) {
			log.error("remove redundant image nodes failed", e);
		}
	}

	/**
	 * Checks one rectangle of the snapshot against the screen, using the node's width as snapshot
	 * stride and screenWidth as screen stride.
	 */
	private boolean matchesScreen(int[] expected, Rectangle rect, CommandNode node) {
		int width = node.clipRight - node.clipLeft;
		// For a node clipped at (100,50)-(110,60) and rect x=102,y=53, the snapshot index starts
		// at 3*10+2 = 32.
		int eIdx = (rect.y - node.clipTop) * width + rect.x - node.clipLeft;
		int sIdx = rect.y * screenWidth + rect.x;
		for (int y = rect.y, len = rect.y + rect.height; y < len; y++, eIdx += width, sIdx += screenWidth) {
			int rowE = eIdx;
			int rowS = sIdx;
			for (int x = rect.x, l = rect.x + rect.width; x < l; x++, rowE++, rowS++) {
				// Only the low 24 bits are compared, so pixels differing only in the top byte
				// count as equal.
				if ((expected[rowE] & 0x00FFFFFF) != (pixels[rowS] & 0x00FFFFFF)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Compares the first len entries of both arrays, ignoring the top byte of each value.
	 */
	private boolean equalPixels(int[] src, int[] dst, int len) {
		for (int i = 0; i < len; i++) {
			if ((src[i] & 0x00FFFFFF) != (dst[i] & 0x00FFFFFF)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Copies the screen area row by row into a packed buffer of width x2-x1; copyToScreen does the
	 * reverse.
	 */
	private void copyFromScreen(int[] expected, int x1, int y1, int x2, int y2) {
		int idx1 = y1 * screenWidth + x1;
		int idx2 = 0;
		int width = x2 - x1;
		for (int y = y1; y < y2; y++, idx1 += screenWidth, idx2 += width) {
			System.arraycopy(pixels, idx1, expected, idx2, width);
		}
	}

	private void copyToScreen(int[] tmp, int x1, int y1, int x2, int y2) {
		int idx1 = 0;
		int idx2 = y1 * screenWidth + x1;
		int width = x2 - x1;
		for (int y = y1; y < y2; y++, idx1 += width, idx2 += screenWidth) {
			System.arraycopy(tmp, idx1, pixels, idx2, width);
		}
	}

	// 清理历史指令
	private void trimHistory() {
		// Forward pass that removes pairs of identical special-op nodes drawn at the same clip,
		// tracking up to 100 recent candidates.
		int maxSteps = 100;
		LinkedList<CommandNode> teas = new LinkedList<CommandNode>();
		LinkedList<CommandNode> dups = new LinkedList<CommandNode>();
		Iterator<CommandNode> itr = nodes.iterator();
		while (itr.hasNext()) {
			CommandNode node = itr.next();
			// An occluder drops every candidate it overlaps, so a later identical node drawn after
			// that occluder is not paired.
			if (node.hidden) {// cond 1, remove overlapped tea
				removeOverlapping(teas, node);
			} else { // cond 2, remove duplicate bitmap
				int i = getSpecialOpCode(node.command);
				if (i != 0) {
					// The op code is stored on the node so later nodes can match against it.
					node.index = i;
					CommandNode tea = findDuplicate(teas, node);
					if (tea != null) {
						// On a match the later node is removed now and the earlier one after the
						// loop, so both of the pair leave the list.
						dups.add(tea);
						itr.remove();
						node.release();
					} else {
						teas.add(node);
						// The oldest candidate is dropped when the list exceeds 100.
						if (teas.size() > maxSteps) { // cond 2.1, trim size
							teas.removeFirst();
						}
					}
				}
			}
		}
		// Earlier matches are removed after iteration because they lie behind the current iterator
		// position.
		for (CommandNode node : dups) {
			nodes.remove(node);
			node.release();
		}
	}

	/**
	 * Uses the same strict overlap test as findNodesWithin.
	 */
	private void removeOverlapping(LinkedList<CommandNode> teas, CommandNode node) {
		Iterator<CommandNode> itr = teas.iterator();
		while (itr.hasNext()) {
			CommandNode tea = itr.next();
			if (tea.clipRight > node.clipLeft && tea.clipLeft < node.clipRight && tea.clipBottom > node.clipTop
					&& tea.clipTop < node.clipBottom) {
				itr.remove();
			}
		}
	}

	/**
	 * Returns the first candidate with the same clip and op code, removing it from the candidates;
	 * candidates more than 100 command indexes older are discarded on the way.
	 */
	private CommandNode findDuplicate(LinkedList<CommandNode> teas, CommandNode node) {
		long index = node.command.getIndex();
		Iterator<CommandNode> itr = teas.iterator();
		while (itr.hasNext()) {
			CommandNode tea = itr.next();
			if (tea.clipLeft == node.clipLeft && tea.clipTop == node.clipTop && tea.clipRight == node.clipRight
					&& tea.clipBottom == node.clipBottom && getSpecialOpCode(node.command) == tea.index) {
				itr.remove();
				return tea;
			} else if (index - tea.command.getIndex() > 100) {
				itr.remove();
			}
		}
		return null;
	}

	/**
	 * Returns the cache id 5 or 6 of a raster command with op 0, and 0 for everything else.
	 */
	private int getSpecialOpCode(Command command) {
		if (command instanceof RasterCommand) {
			RasterCommand ro = (RasterCommand) command;
			int type = ro.getOp();
			int cacheId = ro.getCacheId();
			if (type == 0 && (cacheId == 5 || cacheId == 6)) {
				return cacheId;
			}
		}
		return 0;
	}

	private CachedFont[][] getFonts() {
		return cache.getRasters();
	}

	private BitmapData[][] getBitmaps() {
		return cache.getBitmaps();
	}

	private CursorRecord[] getTiles() {
		return cache.getCursors();
	}

	private void resize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		// The buffer and renderer change when the new area is larger or the width differs.
		// Otherwise the old buffer is reused, as its row stride already matches the new width.
		if (pixels == null || pixels.length < width * height || renderer.getScreenImage().getWidth() != width) {
			renderer.resize(width, height);
			BufferedImage image = renderer.getScreenImage();
			// DataBufferInt.getData returns the image's backing array, so writes to pixels change
			// the renderer's screen image directly.
			DataBufferInt db = (DataBufferInt) image.getRaster().getDataBuffer();
			pixels = db.getData();
		}
	}

	/**
	 * Gives the node a mask colour and paints its area, so older nodes beneath it test as covered.
	 */
	private void markNode(CommandNode node) {
		node.kind = nextColor();
		fillRect(node.clipLeft, node.clipTop, node.clipRight, node.clipBottom, node.kind);
	}

	private void fillRect(int left, int top, int right, int bottom, int kind) {
		int idx = top * screenWidth + left;
		// Zero width or height is widened to one so degenerate nodes still mark at least one
		// column or row; isFilled and findUnfilledRects do the same.
		if (right == left) {
			right = left + 1;
		}
		if (bottom == top) {
			bottom = top + 1;
		}
		for (int y = top; y < bottom; y++) {
			int i = idx;
			for (int x = left; x < right; x++) {
				pixels[i] = kind;
				i++;
			}
			idx += screenWidth;
		}
	}

	/**
	 * A zero entry means "not covered"; resetting colorSeed restarts the colour sequence for this
	 * prune.
	 */
	private void clearPixels() {
		colorSeed = 64;
		for (int i = 0, len = pixels.length; i < len; i++) {
			pixels[i] = 0;
		}
	}

	/**
	 * Returns false at the first zero pixel inside the area.
	 */
	private boolean isFilled(int left, int top, int right, int bottom) {
		int idx = top * screenWidth + left;
		if (right == left) {
			right = left + 1;
		}
		if (bottom == top) {
			bottom = top + 1;
		}
		for (int y = top; y < bottom; y++) {
			int i = idx;
			for (int x = left; x < right; x++) {
				if (pixels[i] == 0) {
					return false;
				}
				i++;
			}
			idx += screenWidth;
		}
		return true;
	}

	/**
	 * Scans each row for runs of zero pixels and merges runs with the same x and width in
	 * consecutive rows, so runs at x=3..6 in rows 5 and 6 become Rectangle(3,5,4,2).
	 */
	private List<Rectangle> findUnfilledRects(int left, int top, int right, int bottom) {
		List<Rectangle> list = new ArrayList<Rectangle>();
		int idx = top * screenWidth + left;
		if (right == left) {
			right = left + 1;
		}
		if (bottom == top) {
			bottom = top + 1;
		}
		for (int y = top; y < bottom; y++) {
			int start = -1;
			int i = idx;
			for (int x = left; x < right; x++) {
				if (pixels[i] == 0) {
					if (start == -1) {
						start = x;
					}
				} else {
					if (start != -1) {
						addRect(list, y, start, x - start);
						start = -1;
					}
				}
				i++;
			}
			if (start != -1) {
				addRect(list, y, start, right - start);
			}
			idx += screenWidth;
		}
		return list;
	}

	/**
	 * Extends a rectangle ending just above row y with the same x and width, else starts a new
	 * one-row rectangle.
	 */
	private void addRect(List<Rectangle> list, int y, int x, int width) {
		for (Rectangle rect : list) {
			if (rect.y + rect.height == y && rect.x == x && rect.width == width) {
				rect.height++;
				return;
			}
		}
		list.add(new Rectangle(x, y, width, 1));
	}

	/**
	 * Steps by 8, jumping over the listed ranges and wrapping to 64 above 16777215; the result is
	 * never 0, so marked pixels never read as uncovered.
	 */
	private int nextColor() {
		colorSeed += 8;
		if (colorSeed < 64) {
			colorSeed = 64;
		} else if (colorSeed > 255 && colorSeed < 16448) {
			colorSeed = 16448;
		} else if (colorSeed > 65535 && colorSeed < 4210752) {
			colorSeed = 4210752;
		} else if (colorSeed > 16777215) {
			colorSeed = 64;
		}
		return colorSeed;
	}

	/**
	 * Returns the region list unchanged, so tile regions are used as given.
	 */
	private List<Rectangle> identity(List<Rectangle> list) {
		return list;
	}

	@SuppressWarnings("unused")
	private void dumpNodes(int index) {
		// Logs every node of the given command index with its position in the list plus one.
		int total = 0;
		ListIterator<CommandNode> itr = nodes.listIterator();
		while (itr.hasNext()) {
			CommandNode node = itr.next();
			if (node.command.getIndex() == index) {
				total++;
				log.info("{}: [{},{},{},{}] {}", itr.nextIndex(), node.clipLeft, node.clipTop, node.clipRight, node.clipBottom, node);
			}
		}
		log.info("total found {} nodes of cmd: #{}", total, index);
	}

	@SuppressWarnings("unused")
	private void saveImage(String name) {
		// Writes the current pixel buffer as an RGB PNG image; failures are printed.
		try {
			BufferedImage bufferedImage = new BufferedImage(screenWidth, screenHeight, BufferedImage.TYPE_INT_RGB);
			bufferedImage.getRaster().setDataElements(0, 0, screenWidth, screenHeight, pixels);
			ImageIO.write(bufferedImage, "png", new File("D:/tmp/" + name + ".png"));// save
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public KeyFrameGenerator.KeyFrame createKeyFrame() {
		return newKeyFrame();
	}

}

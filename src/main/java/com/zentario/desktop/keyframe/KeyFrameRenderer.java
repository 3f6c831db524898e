/*
 * Replays the node list of an indexed key frame onto a desktop renderer, then installs the frame's
 * cached bitmaps, rasters and cursors. The renderer remembers the last frame and node drawn, so
 * drawing more nodes of the same frame continues where it stopped instead of starting over. Before
 * a node's command is drawn, its bound cache records are loaded into the renderer's cache, and
 * images missing from them are read back from the command store.
 */
package com.zentario.desktop.keyframe;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.cache.RenderCache;
import com.zentario.desktop.cache.RenderCache.BitmapRecord;
import com.zentario.desktop.cache.RenderCache.CursorRecord;
import com.zentario.desktop.cache.RenderCache.RasterRecord;
import com.zentario.desktop.cache.RenderCache.Record;
import com.zentario.desktop.cache.RenderCacheImpl;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.keyframe.KeyFrameSource.CommandNode;
import com.zentario.desktop.keyframe.KeyFrameSource.KeyFrameImpl;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyFrameRenderer implements KeyFrameRenderer2 {
	private static final Logger log = LoggerFactory.getLogger(KeyFrameRenderer.class);
	private CommandStore commandStore; // for some images
	private DesktopCommandRenderer renderer;
	/**
	 * Position of the last node drawn in currentFrame, -1 after a reset.
	 */
	private int index;
	private KeyFrameImpl currentFrame;

	@Override
	public void init(CommandStore commandStore, DesktopCommandRenderer renderer) {
		// A renderer passed in may be shared with other code, which is why drawing locks on it.
		this.commandStore = commandStore;
		this.renderer = renderer;
		if (this.renderer == null) {
			this.renderer = new DesktopCommandRenderer(commandStore.getHeader().getProtocol());
		}
	}

	@Override
	public void drawKeyFrame(KeyFrameGenerator.KeyFrame keyFrame) throws Exception {
		drawKeyFrame(keyFrame, keyFrame.getNodeCount());
	}

	@Override
	public void drawKeyFrame(KeyFrameGenerator.KeyFrame keyFrame, int lastNodeOffset) throws Exception {
		// Only frames built by the indexed generator carry nodes, so any other frame type is
		// rejected.
		if (!(keyFrame instanceof KeyFrameImpl)) {
			throw new IllegalArgumentException("Only supported IndexedKeyFrame");
		}
		synchronized (renderer) {
			KeyFrameImpl frame = (KeyFrameImpl) keyFrame;
			List<CommandNode> nodes = frame.getNodes();
			int start = index + 1;
			//! caution the condition for full redraw
			if (currentFrame != keyFrame || lastNodeOffset <= index) {
				start = 0; // from beginning
				index = -1;
				renderer.flushDisplay();
			}

			// Resize runs on every call so the screen matches the frame dimensions before drawing.
			renderer.resize(keyFrame.getWidth(), keyFrame.getHeight());

			for (int i = start; i < lastNodeOffset; i++) {
				renderNode(nodes.get(i));
				// index is the last node drawn. For example, (f, 5) draws 0..4 and leaves 4, then
				// (f, 8) draws 5..7.
				index = i;
			}
			// Cache contents are installed after the nodes, leaving the renderer in the frame's
			// cache state for commands that follow.
			BitmapData[][] tiles = frame.getTiles();
			CachedFont[][] fonts = frame.getMasks();
			CursorRecord[] cursor = frame.getImages();
			renderer.updateBitmapCache(tiles, fonts, cursor, frame.getCursor());
			currentFrame = frame;
		}
	}

	// 深度渲染
	protected void renderNode(CommandNode node) throws Exception {
		// Bound images are loaded first so the command finds them in the cache; the parent node is
		// drawn last, recursively.
		if (node.getBindings() != null) {
			renderImages(node.getBindings());
		}
		Command command = node.command;
		if (node.hasOffset()) {
			renderer.moveCursor(node.offsetX, node.offsetY);
		}
		// Clipped nodes draw only their clip rectangle, given as x, y, width and height.
		if (node.isClipped()) {
			renderer.drawSurfaceRegion(node.clipLeft, node.clipTop, node.clipRight - node.clipLeft,
					node.clipBottom - node.clipTop);
		}

		renderer.renderCommand(command);

		// Each node's surface is flushed and disposed before the next node draws.
		renderer.flushSurface();
		renderer.disposeSurface();
		if (node.getParent() != null) {
			renderNode(node.getParent());
		}
	}

	/**
	 * Fills the renderer's cache from a node's records; missing images are restored and stored
	 * back in the record, so later replays skip the store lookup.
	 */
	private void renderImages(List<Record> records) {
		RenderCache cache = renderer.getBitmapCache();
		for (int i = 0; i < records.size(); i++) {
			Record r = records.get(i);
			if (r instanceof BitmapRecord) {
				BitmapRecord bc = (BitmapRecord) r;
				BitmapData bitmap = bc.getBitmap();
				if (bitmap == null || bitmap.getData() == null) {
					bitmap = restoreBitmap(bc.commandIndex);
					bc.setBitmap(bitmap); // save
				}
				cache.setBitmap(bc.cacheIndex, bc.slotIndex, bitmap);
			} else if (r instanceof RasterRecord) {
				RasterRecord rr = (RasterRecord) r;
				CachedFont font = rr.raster;
				if (font == null) {
					font = restoreFont(rr.commandIndex, rr.slot);
					if (font == null) {
						// A raster that cannot be restored is skipped, leaving that cache slot
						// unchanged.
						continue;
					}
					// The record's key is applied only when positive.
					if (rr.key > 0) {
						font.key = rr.key;
					}
					rr.raster = font; // save
				}
				cache.setRaster(rr.cacheIndex, rr.rasterIndex, font);
			}
		}
	}

	private CachedFont restoreFont(long cmdIndex, int slot) {
		// A missing store throws, while read failures are logged and give null.
		if (commandStore == null) {
			log.info("commandStore is null, restore font cache failed, cmdIndex:" + cmdIndex);
			throw new NullPointerException("commandStore is null");
		}
		try {
			// The long command index is cast to int for the store lookup.
			Command command = commandStore.getCommand((int) cmdIndex);
			return RenderCacheImpl.readRaster(command, slot);
		} catch (Exception e) {
			log.error("restore font cache failed, cmdIndex:" + cmdIndex, e);
		}
		return null;
	}

	private BitmapData restoreBitmap(long cmdIndex) {
		if (commandStore == null) {
			log.info("commandStore is null, restore bitmap failed, cmdIndex:" + cmdIndex);
			throw new NullPointerException("commandStore is null");
		}
		try {
			Command command = commandStore.getCommand((int) cmdIndex);
			BitmapCacheCommand g = (BitmapCacheCommand) command;
			BitmapData bitmap = g.getBitmap();
			// Falls back to decoding the command when it holds no bitmap data.
			if (bitmap == null || bitmap.getData() == null) {
				bitmap = RenderCacheImpl.readBitmap(g);
			}
			return bitmap;
		} catch (Exception e) {
			log.error("restore bitmap failed, cmdIndex:" + cmdIndex, e);
		}
		return null;
	}

	@Override
	public BufferedImage getImage() {
		if (renderer != null) {
			return renderer.getScreenImage();
		}
		return null;
	}

	@Override
	public int getOffset() {
		// Returns -1 after a reset with no nodes drawn yet.
		return index;
	}

	@Override
	public Rectangle getBounds() {
		// Needs a prior drawKeyFrame that drew at least one node; returns that node's clip as a
		// rectangle.
		CommandNode node = currentFrame.getNodes().get(index);
		return new Rectangle(node.clipLeft, node.clipTop, node.clipRight - node.clipLeft, node.clipBottom - node.clipTop);
	}
	
	public KeyFrameImpl getKeyFrame() {
		return currentFrame;
	}
}

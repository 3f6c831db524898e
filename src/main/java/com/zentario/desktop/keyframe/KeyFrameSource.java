/*
 * Provides key frame snapshots: a KeyFrameGenerator whose createKeyFrame returns KeyFrameImpl
 * objects. The snapshots hold command nodes, a bitmap tile grid, font masks, cursor images and
 * cursor info. Setters copy the caller's arrays and lists so the frame does not track later
 * changes to them. Shared bitmaps and commands are reference counted: setTiles adds a tile
 * reference, and CommandNode adds command and bound-bitmap references. KeyFrameImpl.free and
 * CommandNode.release give those references back.
 */
package com.zentario.desktop.keyframe;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.api.record.renderer.CommandRenderer;
import com.zentario.desktop.cache.RenderCache;
import com.zentario.desktop.cache.RenderCache.BitmapRecord;
import com.zentario.desktop.cache.RenderCache.CursorRecord;
import com.zentario.desktop.cache.RenderCache.Record;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.connection.session.CachedFont;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public interface KeyFrameSource extends KeyFrameGenerator {
	KeyFrameImpl newKeyFrame();

	RenderCache getRenderSource();

	@Override
	default KeyFrame createKeyFrame() {
		return newKeyFrame();
	}

	class KeyFrameImpl implements KeyFrame {
		private int frameId;
		private long cmdIndex;
		private long time;
		private int width;
		private int height;
		private List<CommandNode> nodes;
		/**
		 * Grid of bitmap tiles; each non-null tile carries a reference taken in copyTiles and
		 * dropped by free.
		 */
		private BitmapData[][] tiles;
		private CachedFont[][] masks;
		private CursorRecord[] images;
		private CommandRenderer.CursorInfo cursor;
		private int dataLen;

		/**
		 * Builds new outer and inner arrays but shares the BitmapData objects, adding one
		 * reference per non-null tile. This keeps each tile counted for this frame independently
		 * of the source grid. Null slots stay null.
		 */
		private void copyTiles(final BitmapData[][] tiles) {
			this.tiles = new BitmapData[tiles.length][];
			for (int i = 0; i < tiles.length; i++) {
				BitmapData[] src = tiles[i];
				BitmapData[] dest = new BitmapData[src.length];
				this.tiles[i] = dest;
				for (int j = 0; j < src.length; j++) {
					BitmapData s = src[j];
					if (s != null) {
						s.addReference();
					}
					dest[j] = s;
				}
			}
		}

		/**
		 * Builds new arrays holding the same CachedFont objects; no references are taken, and free
		 * does not touch masks.
		 */
		private void copyMasks(final CachedFont[][] masks) {
			this.masks = new CachedFont[masks.length][];
			for (int i = 0; i < masks.length; i++) {
				this.masks[i] = new CachedFont[masks[i].length];
				System.arraycopy(masks[i], 0, this.masks[i], 0, masks[i].length);
			}
		}

		/**
		 * Each non-null cursor record is copied through its copy constructor; null slots are kept
		 * as null.
		 */
		private void copyImages(final CursorRecord[] images) {
			this.images = new CursorRecord[images.length];
			for (int i = 0; i < images.length; i++) {
				if (images[i] != null) {
					this.images[i] = new CursorRecord(images[i]);
				}
			}
		}

		@Override
		public int getType() {
			return 1;
		}

		@Override
		public int getId() {
			return frameId;
		}

		public void setFrameId(int frameId) {
			this.frameId = frameId;
		}

		@Override
		public List<CommandNode> getNodes() {
			return nodes;
		}

		@Override
		public int getNodeCount() {
			return this.nodes != null ? this.nodes.size() : 0;
		}

		public void setNodes(List<CommandNode> nodes) {
			// Copies the list but shares the nodes and adds no references; free releases every
			// node in it.
			this.nodes = new ArrayList<>(nodes);
		}

		public BitmapData[][] getTiles() {
			return tiles;
		}

		public void setTiles(BitmapData[][] tiles) {
			copyTiles(tiles);
		}

		public CachedFont[][] getMasks() {
			return masks;
		}

		public void setMasks(CachedFont[][] masks) {
			copyMasks(masks);
		}

		public CursorRecord[] getImages() {
			return images;
		}

		public void setImages(CursorRecord[] images) {
			copyImages(images);
		}

		public CommandRenderer.CursorInfo getCursor() {
			return cursor;
		}

		/**
		 * The first call creates an owned CursorInfo, and every call copies the argument into it,
		 * so the caller's object is never stored.
		 */
		public void setCursor(CommandRenderer.CursorInfo cursor) {
			if (this.cursor == null) {
				this.cursor = new CommandRenderer.CursorInfo();
			}
			this.cursor.copy(cursor);
		}

		@Override
		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		@Override
		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		@Override
		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}

		@Override
		public long getCmdIndex() {
			return cmdIndex;
		}

		public void setCmdIndex(long cmdIndex) {
			this.cmdIndex = cmdIndex;
		}

		/**
		 * Returns null for an empty slot; an index outside the array throws.
		 */
		public BufferedImage getImage(int index) {
			CursorRecord rec = this.images[index];
			if (rec != null) {
				return rec.image;
			}
			return null;
		}

		public void setDataLen(int dataLen) {
			this.dataLen = dataLen;
		}

		@Override
		public int getDataLen() {
			return dataLen;
		}

		@Override
		public void free() {
			if (nodes != null) {
				for (CommandNode node : nodes) {
					node.release();
				}
				nodes = null;
			}
			if (tiles != null) {
				BitmapData[] element;
				for (int i = 0; i < tiles.length; i++) {
					element = tiles[i];
					for (int j = 0; j < element.length; j++) {
						if (element[j] != null) {
							element[j].release();
						}
						element[j] = null;
					}
				}
				tiles = null;
			}
		}
	}

	/**
	 * A single drawing command inside a frame, with its clip rectangle, offset, optional parent
	 * and bound cache records. Bits in flags record which of these are set.
	 */
	class CommandNode {
		public static final int FLAG_ACTIVE = 1;
		public static final int FLAG_PARENT = 2;
		public static final int FLAG_BINDINGS = 4;
		/**
		 * Whether this comamnd has an active clip prop
		 */
		public static final int FLAG_CLIP = 8;

		/**
		 * Whether this command has active offset prop
		 */
		public static final int FLAG_OFFSET = 16;

		/**
		 * Bit set combined with |; a new node starts with only FLAG_ACTIVE.
		 */
		public int flags = FLAG_ACTIVE;
		public int clipLeft;
		public int clipRight;
		public int clipTop;
		public int clipBottom;

		public int kind;
		public boolean hidden;
		public Command command;

		private CommandNode parent;
		private boolean ownsParent;
		private List<Record> bindings;
		public int offsetX;
		public int offsetY;
		/**
		 * The orig fields keep the clip given at construction; setClip and offset change only the
		 * clip fields.
		 */
		public int origLeft;
		public int origRight;
		public int origTop;
		public int origBottom;
		public int index;
		public List<Rectangle> rectangles;

		public CommandNode() {
		}

		/**
		 * Takes one reference on a non-null command, which release later gives back.
		 */
		public CommandNode(Command command, int clipLeft, int clipTop, int clipRight, int clipBottom) {
			this.command = command;
			if (this.command != null) {
				this.command.addReference();
			}
			this.clipLeft = clipLeft;
			this.clipTop = clipTop;
			this.clipRight = clipRight;
			this.clipBottom = clipBottom;
			this.origLeft = clipLeft;
			this.origTop = clipTop;
			this.origRight = clipRight;
			this.origBottom = clipBottom;
		}

		/**
		 * 深拷贝
		 * 
		 * @param src
		 */
		public CommandNode(CommandNode src) {
			// The copy's orig fields take src's current clip, not src's orig values. kind, index,
			// rectangles and the orig fields are not copied.
			this(src.command, src.clipLeft, src.clipTop, src.clipRight, src.clipBottom);
			this.flags = src.flags;
			this.hidden = src.hidden;
			if (src.bindings != null) {
				setBindings(new ArrayList<>(src.bindings));
				for (int i = 0; i < bindings.size(); i++) {
					Record binding = bindings.get(i);
					if (binding instanceof BitmapRecord) {
						((BitmapRecord) binding).getBitmap().addReference();
					}
				}
			}
			if (src.parent != null) {
				// The parent chain is deep-copied recursively, so each ancestor copy holds its own
				// references and is marked owned for release.
				this.parent = new CommandNode(src.parent);
				this.ownsParent = true;
			}
			this.offsetX = src.offsetX;
			this.offsetY = src.offsetY;
		}

		/**
		 * 设置裁剪区域
		 * 
		 * @param bounds
		 */
		public void setClip(Rectangle bounds) {
			if (bounds != null) {
				// Intersects the current clip with bounds. For example, a clip of 0..100 with
				// bounds x=20 and width 200 gives 20..100. A null argument clears only the flag
				// and leaves the coordinates unchanged.
				this.clipLeft = Math.max(this.clipLeft, bounds.x);
				this.clipTop = Math.max(this.clipTop, bounds.y);
				this.clipRight = Math.min(this.clipRight, bounds.x + bounds.width);
				this.clipBottom = Math.min(this.clipBottom, bounds.y + bounds.height);
				this.flags |= FLAG_CLIP;
			} else {
				this.flags &= (~FLAG_CLIP);
			}
		}

		public boolean isClipped() {
			return (this.flags & FLAG_CLIP) != 0;
		}

		public void offset(int dx, int dy) {
			// Offsets accumulate: offset(5,-3) called twice gives offsetX 10 and offsetY -6, and
			// shifts the clip by the same amounts. FLAG_OFFSET stays set even if the totals return
			// to zero, while hasOffset checks the values.
			this.flags |= FLAG_OFFSET;
			this.offsetX += dx;
			this.offsetY += dy;
			this.clipLeft += dx;
			this.clipRight += dx;
			this.clipTop += dy;
			this.clipBottom += dy;
		}

		public boolean hasOffset() {
			return this.offsetX != 0 || this.offsetY != 0;
		}

		/**
		 * 获取父Node
		 *
		 * @return the parent of the node.
		 */
		public CommandNode getParent() {
			return parent;
		}

		public void setParent(final CommandNode parent) {
			// A parent set here is not owned, so release leaves it alone.
			this.parent = parent;
			this.ownsParent = false;
			if (this.parent != null) {
				this.flags |= FLAG_PARENT;
			} else {
				this.flags &= (~FLAG_PARENT);
			}
		}

		/**
		 * 获取该Command对象绑定的结果集。
		 *
		 * @return the bindings for the command or NULL if no bindings exist.
		 */
		public List<Record> getBindings() {
			return bindings;
		}

		/**
		 * 为Command绑定结果集
		 *
		 * @param bindings
		 *            the bindings to set.
		 */
		public void setBindings(final List<Record> bindings) {
			// Stores the list as given and adds no bitmap references; only the flag bit follows
			// null or non-null.
			this.bindings = bindings;
			if (bindings != null) {
				this.flags |= FLAG_BINDINGS;
			} else {
				this.flags &= (~FLAG_BINDINGS);
			}
		}

		/**
		 * 清空数据
		 */
		public void release() {
			// Gives back the bitmap and command references taken at construction or copy, and
			// nulls them so a second call does nothing. A parent deep-copied by the copy
			// constructor is released too; one given through setParent is not.
			if (ownsParent && parent != null) {
				parent.release();
				ownsParent = false;
			}
			if (bindings != null) {
				for (int i = 0; i < bindings.size(); i++) {
					Record binding = bindings.get(i);
					if (binding instanceof BitmapRecord) {
						((BitmapRecord) binding).getBitmap().release();
					}
				}
				bindings = null;
			}
			if (command != null) {
				command.removeReferenceAndTryFree();
				command = null;
			}
		}
	}
}

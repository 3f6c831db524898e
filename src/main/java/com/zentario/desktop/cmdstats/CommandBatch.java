package com.zentario.desktop.cmdstats;

import com.zentario.desktop.command.RasterCommand;
import com.zentario.desktop.command.RegionCommand;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A batch of commands together with the screen tiles they touch.
 */
public class CommandBatch {

	private final static Logger log = LoggerFactory.getLogger(CommandBatch.class);

	private long createdTime;
	private long lastTime;
	private long firstIndex, lastIndex;
	private int dataLen;
	private int rasterCount;
	private int bitmapCount;

	/**
	 * Inclusive box of touched tiles. In the empty state min is above max, so every loop over the
	 * box runs zero times.
	 */
	private int minTileX = Config.gridCols, maxTileX = 0, minTileY = Config.gridRows, maxTileY = 0;
	/**
	 * Indexed [row][column]; a null entry is a tile not touched.
	 */
	private Config[][] tiles = new Config[Config.gridRows][Config.gridCols];
	private List<Command> commands;
	private int version;
	private long bitmapCacheLen;

	/**
	 * Create batch
	 */
	public CommandBatch() {
		this.commands = new ArrayList<>();
		touch();
	}

	public void touch() {
		createdTime = System.currentTimeMillis();
		lastTime = createdTime;
	}

	public void clear() {
		createdTime = 0;
		lastTime = 0;
		firstIndex = 0;
		lastIndex = 0;
		dataLen = 0;
		bitmapCacheLen = 0;
		rasterCount = 0;
		bitmapCount = 0;
		version = 0;

		clearCommands();
		// Tiles are nulled before the box is reset, because this loop relies on the box to find
		// them.
		for (int y = minTileY; y <= maxTileY; y++) {
			for (int x = minTileX; x <= maxTileX; x++) {
				tiles[y][x] = null;
			}
		}
		minTileX = Config.gridCols;
		maxTileX = 0;
		minTileY = Config.gridRows;
		maxTileY = 0;
	}

	public void addAll(Collection<Command> cmds) {
		for (Command c : cmds) {
			add(c);
		}
	}

	/**
	 * Add command and stat attributes. The commands stay in the batch once
	 * added in it.
	 *
	 * @param cmd
	 *            command
	 */
	public synchronized void add(Command cmd) {
		// account stats
		if (firstIndex == 0) {
			// Zero means no index is set yet, so the first command with a non-zero index sets it.
			firstIndex = cmd.getIndex();
		}
		// lastIndex only grows, so out-of-order commands keep the highest index seen.
		if (lastIndex < cmd.getIndex()) {
			lastIndex = cmd.getIndex();
		}
		if (cmd instanceof RegionCommand) {
			List<Rectangle> regions = ((RegionCommand) cmd).getRegions();
			for (int i = 0; i < regions.size(); i++) {
				addBounds(regions.get(i));
			}
		} else if (cmd.isDrawable()) {
			addBounds(cmd.getBounds());
		}

		commands.add(cmd);
		dataLen += cmd.getDataLen();
		if (isCachePutCommand(cmd)) {
			bitmapCacheLen += cmd.getDataLen();
		}

		lastTime = System.currentTimeMillis();
	}

	/**
	 * Only a raster command with op 6 counts as a cache put, and op 3 as a cache get.
	 */
	public static boolean isCachePutCommand(Command cmd) {
		if (cmd.getType() == CommandType.RASTER_CMD) {
			if (((RasterCommand) cmd).getOp() == 6) {
				return true;
			}
		}
		return false;
	}

	public static boolean isCacheGetCommand(Command cmd) {
		if (cmd.getType() == CommandType.RASTER_CMD) {
			if (((RasterCommand) cmd).getOp() == 3) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Clear commands and free all commands referenced
	 */
	public synchronized void clearCommands() {
		// The batch holds a reference to each command, and it is released here.
		for (int i = 0, size = commands.size(); i < size; i++) {
			Command cmd = commands.get(i);
			if (cmd != null) {
				cmd.removeReferenceAndTryFree();
			}
		}

		// A list that grew past 1024 commands is replaced instead of cleared,
		// so its large backing array does not stay in memory.
		if (commands.size() > 1024) {
			commands = new ArrayList<>();
		} else {
			commands.clear();
		}
	}

	public void addBounds(Rectangle r) {
		try {
			// The tile range is [tx1, tx2): the start rounds down and the end rounds up. With a
			// tile width of 64, x 70 and width 100 touch columns 1 and 2.
			int tx1 = r.x / Config.tileWidth;
			int ty1 = r.y / Config.tileHeight;
			int tx2 = (int) Math.ceil((1.0 * (r.x + r.width)) / Config.tileWidth);
			int ty2 = (int) Math.ceil((1.0 * (r.y + r.height)) / Config.tileHeight);
			// Clamped to the grid, so off-screen parts are dropped instead of indexing out of
			// range.
			tx2 = Math.min(tx2, Config.gridCols);
			ty2 = Math.min(ty2, Config.gridRows);
			tx1 = tx1 < 0 ? 0 : tx1;
			ty1 = ty1 < 0 ? 0 : ty1;
			tx2 = tx2 < 0 ? 0 : tx2;
			ty2 = ty2 < 0 ? 0 : ty2;

			for (int ty = ty1; ty < ty2; ty++) {
				for (int tx = tx1; tx < tx2; tx++) {
					tiles[ty][tx] = Config.ofIndex(tx, ty);
				}
			}
			if (tx1 < tx2) {
				minTileX = Math.min(minTileX, tx1);
				maxTileX = Math.max(maxTileX, tx2 - 1);
			} else {
				minTileX = Math.min(minTileX, tx2);
				maxTileX = Math.max(maxTileX, tx1 - 1);
			}
			if (ty1 < ty2) {
				minTileY = Math.min(minTileY, ty1);
				maxTileY = Math.max(maxTileY, ty2 - 1);
			} else {
				minTileY = Math.min(minTileY, ty2);
				maxTileY = Math.max(maxTileY, ty1 - 1);
			}

		} catch (Exception ex) {
			// A bad rectangle is logged and skipped, so one command cannot stop the batch from
			// filling.
			log.error("add bounds failed: " + r, ex);
		}
	}

	/**
	 * Fill the given tiles from the commands of the batch whose index is at
	 * least startIndex.
	 *
	 * @param cb
	 *            command batch
	 * @param startIndex
	 *            start index
	 * @return total data length and cache put data length of those commands
	 */
	public static int[] collectFrom(CommandBatch cb, long startIndex, Config[][] tiles) {
	    // Result [0] is the data length of the selected commands and [1] the part from cache puts.
	    // The tiles array must be sized like the batch grid. Only tiles are set here, and no box
	    // is tracked.
	    int dataLen = 0, bitmapCacheLen = 0;

		List<Command> cmds = cb.commands;
		for (int i = 0; i < cmds.size(); i++) {
			Command cmd = cmds.get(i);

			if (cmd.getIndex() >= startIndex) {
				dataLen += cmd.getDataLen();

				if (cmd instanceof RegionCommand) {
					List<Rectangle> regions = ((RegionCommand) cmd).getRegions();
					for (int ri = 0; ri < regions.size(); ri++) {
						fillTiles(regions.get(ri), tiles);
					}
				} else if (cmd.isDrawable()) {
					fillTiles(cmd.getBounds(), tiles);
				}

				if (isCachePutCommand(cmd)) {
					bitmapCacheLen += cmd.getDataLen();
				}
			}
		}
		return new int[] {dataLen, bitmapCacheLen};
	}

	/**
	 * Fill tiles
	 *
	 * @param r
	 *            bounding rectangle
	 */
	private static void fillTiles(final Rectangle r, Config[][] tiles) {
		int tx1 = r.x / Config.tileWidth;
		int ty1 = r.y / Config.tileHeight;
		int tx2 = (int) Math.ceil((1.0 * (r.x + r.width)) / Config.tileWidth);
		int ty2 = (int) Math.ceil((1.0 * (r.y + r.height)) / Config.tileHeight);
		tx2 = Math.min(tx2, Config.gridCols);
		ty2 = Math.min(ty2, Config.gridRows);
		tx1 = tx1 < 0 ? 0 : tx1;
		ty1 = ty1 < 0 ? 0 : ty1;
		tx2 = tx2 < 0 ? 0 : tx2;
		ty2 = ty2 < 0 ? 0 : ty2;

		for (int ty = ty1; ty < ty2; ty++) {
			for (int tx = tx1; tx < tx2; tx++) {
				tiles[ty][tx] = Config.ofIndex(tx, ty);
			}
		}
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public long getLastTime() {
		return lastTime;
	}

	public long getFirstIndex() {
		return firstIndex;
	}

	public long getLastIndex() {
		return lastIndex;
	}

	/**
	 * Returns the live list. clearCommands may swap it for a new one, so a held reference may not
	 * see later adds.
	 */
	public List<Command> getCommands() {
		return commands;
	}

	public List<Config> getTiles() {
		List<Config> tilesList = new ArrayList<>();
		for (int y = minTileY; y <= maxTileY; y++) {
			for (int x = minTileX; x <= maxTileX; x++) {
				Config tile = tiles[y][x];
				if (tile != null) {
					tilesList.add(tile);
				}
			}
		}
		// Tiles come in row order within the box, as a read-only copy.
		return Collections.unmodifiableList(tilesList);
	}

	/**
	 * Merge tiles of given batch
	 * 
	 * @param cb
	 *            batch to merge from
	 */
	public void mergeFrom(CommandBatch cb) {
		// Tiles are copied before the box is widened, since copyTiles walks the source's own box.
		cb.copyTiles(this.tiles);
		this.minTileX = Math.min(this.minTileX, cb.minTileX);
		this.minTileY = Math.min(this.minTileY, cb.minTileY);
		this.maxTileX = Math.max(this.maxTileX, cb.maxTileX);
		this.maxTileY = Math.max(this.maxTileY, cb.maxTileY);
	}

	public void copyTiles(Config[][] other) {
		for (int y = minTileY; y <= maxTileY; y++) {
			for (int x = minTileX; x <= maxTileX; x++) {
				Config tile = tiles[y][x];
				if (tile != null) {
					other[y][x] = tile;
				}
			}
		}
	}

	public int countTiles() {
		int c = 0;
		for (int y = minTileY; y <= maxTileY; y++) {
			for (int x = minTileX; x <= maxTileX; x++) {
				if (tiles[y][x] != null) {
					c++;
				}
			}
		}
		return c;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}

	public void setFirstIndex(long firstIndex) {
		this.firstIndex = firstIndex;
	}

	public void setLastIndex(long lastIndex) {
		this.lastIndex = lastIndex;
	}

	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}

	public int getRasterCount() {
		return rasterCount;
	}

	public int getBitmapCount() {
		return bitmapCount;
	}

	public int getIndexSpan() {
		// Both ends are counted: indexes 100 to 104 give 5.
		return (int) (lastIndex - firstIndex + 1);
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getDataLen() {
		return dataLen;
	}

	public long getBitmapCacheDataLen() {
        return bitmapCacheLen;
    }
}

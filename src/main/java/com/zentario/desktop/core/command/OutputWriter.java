package com.zentario.desktop.core.command;

import com.zentario.desktop.command.RasterCommand;

/**
 * A raster command of the bitmap op whose body the caller writes: cache id 0 carries glyphs for
 * the client's glyph cache (version 2: count, then per glyph cache id, index, x, y, width, height,
 * length and mask, then one character per glyph), as RenderCacheImpl reads them back.
 */
public class OutputWriter extends RasterCommand {

	public OutputWriter(int version, int cacheId) {
		super(version, OP_BITMAP, cacheId, 0);
	}
}

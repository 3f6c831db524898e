package com.zentario.desktop.channel.packet;

import com.zentario.desktop.command.RasterCommand;
import com.zentario.desktop.connection.session.CachedFont;

/**
 * Writes the glyph cache as one glyph-store RasterCommand (op 6, version 1), the form that
 * RenderCacheImpl reads back.
 */
public class PacketSerializer {

	private PacketSerializer() {
	}

	/**
	 * Returns null when the cache holds no glyph.
	 */
	public static RasterCommand encodeMatrix(CachedFont[][] glyphs) {
		int count = 0;
		for (CachedFont[] row : glyphs) {
			for (CachedFont glyph : row) {
				if (glyph != null) {
					count++;
				}
			}
		}
		if (count == 0) {
			return null;
		}
		RasterCommand cmd = new RasterCommand(1, RasterCommand.OP_BITMAP, 0, 0);
		cmd.writeShort(count);
		for (int i = 0; i < glyphs.length; i++) {
			for (int j = 0; j < glyphs[i].length; j++) {
				CachedFont glyph = glyphs[i][j];
				if (glyph != null) {
					cmd.write(i);
					cmd.writeShort(j);
					cmd.writeShort(glyph.getWidth());
					cmd.writeShort(glyph.getHeight());
					cmd.writeInt(glyph.getPixels().length);
					cmd.write(glyph.getPixels());
				}
			}
		}
		for (CachedFont[] row : glyphs) {
			for (CachedFont glyph : row) {
				if (glyph != null) {
					cmd.writeShort(glyph.getCharacter());
				}
			}
		}
		return cmd;
	}
}

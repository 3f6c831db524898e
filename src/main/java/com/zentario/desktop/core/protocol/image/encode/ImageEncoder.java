package com.zentario.desktop.core.protocol.image.encode;

import com.zentario.desktop.command.RasterCommand;
import com.zentario.desktop.core.command.OutputWriter;
import com.zentario.desktop.core.protocol.rdp.codec.model.GlyphEntry;

import java.util.List;

/**
 * Encodes cached glyphs into one glyph-cache raster command, in the layout the session uses for
 * a Cache Glyph order.
 */
public final class ImageEncoder {

	private ImageEncoder() {
	}

	/**
	 * @param entries GlyphEntry objects; their characters are unknown here and go out as 0
	 */
	public static RasterCommand encodeList(List<?> entries) {
		OutputWriter o = new OutputWriter(2, 0);
		o.writeShort(entries.size());
		for (Object e : entries) {
			GlyphEntry g = (GlyphEntry) e;
			o.write(g.getCacheId());
			o.writeShort(g.getCacheIndex());
			o.writeShort(g.getX());
			o.writeShort(g.getY());
			o.writeShort(g.getWidth());
			o.writeShort(g.getHeight());
			o.writeInt(g.getData().length);
			o.write(g.getData());
		}
		for (int i = 0; i < entries.size(); i++) {
			o.writeShort(0);
		}
		return o;
	}
}

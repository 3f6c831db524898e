package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.secondary;

import com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list.SingleItemBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.core.protocol.rdp.codec.model.GlyphEntry;
import com.zentario.desktop.counter.api.Counter;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache Glyph secondary order (type 3, revision 1): a cache id and a counted list of glyphs.
 */
public class CacheGlyphOrder extends SingleItemBlock {

	private final List<GlyphEntry> glyphs = new ArrayList<>();
	private char[] cacheKeys;

	public CacheGlyphOrder(RdpSession session) {
		super(session);
	}

	@Override
	public void decode(byte[] b, Counter c) {
		int cacheId = readByteValue(b, c);
		int count = readByteValue(b, c);
		for (int i = 0; i < count; i++) {
			int cacheIndex = readShort(b, c, true);
			int x = (short) readShort(b, c, true);
			int y = (short) readShort(b, c, true);
			int w = readShort(b, c, true);
			int h = readShort(b, c, true);
			// each row is padded to a byte, the whole mask to 4 bytes
			int size = ((w + 7) / 8 * h + 3) & ~3;
			glyphs.add(new GlyphEntry(cacheId, cacheIndex, x, y, w, h, readBytes(b, c, size)));
		}
		// the characters the glyphs stand for follow when extra flag CG_GLYPH_UNICODE_PRESENT is set
		if ((getItem().getExtraFlags() & 0x10) != 0) {
			cacheKeys = new char[count];
			for (int i = 0; i < count; i++) {
				cacheKeys[i] = (char) (readShort(b, c, true) & 0xFFFF);
			}
		}
	}

	public char[] getCacheKeys() {
		return cacheKeys;
	}

	public List<GlyphEntry> getGlyphs() {
		return glyphs;
	}
}

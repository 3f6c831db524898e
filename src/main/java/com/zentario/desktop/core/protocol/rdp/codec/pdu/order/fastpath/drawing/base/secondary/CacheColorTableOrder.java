package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.secondary;

import com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list.SingleItemBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.Bounds;

import java.awt.image.IndexColorModel;

/**
 * Cache Color Table secondary order (type 1): a palette (blue, green, red, pad per entry) kept
 * under a cache index for MemBlt and Mem3Blt.
 */
public class CacheColorTableOrder extends SingleItemBlock implements Bounds {

	int cacheIndex;
	IndexColorModel colorModel;

	public CacheColorTableOrder(RdpSession session) {
		super(session);
	}

	@Override
	public void decode(byte[] b, Counter c) {
		cacheIndex = readByteValue(b, c);
		int count = readShort(b, c, true);
		byte[] r = new byte[count], g = new byte[count], bl = new byte[count];
		for (int i = 0; i < count; i++) {
			bl[i] = (byte) readByteValue(b, c);
			g[i] = (byte) readByteValue(b, c);
			r[i] = (byte) readByteValue(b, c);
			c.add(1);
		}
		colorModel = new IndexColorModel(8, count, r, g, bl);
	}

	// colour tables live in one cache, keyed by index alone
	@Override public int getCacheId() { return 0; }
	@Override public int getCacheIndex() { return cacheIndex; }
	public IndexColorModel getColorModel() { return colorModel; }
	// a palette is one row of colours
	@Override public int getWidth() { return colorModel == null ? 0 : colorModel.getMapSize(); }
	@Override public int getHeight() { return 1; }
}

package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.SingleByteBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * SaveBitmap primary order (type 11): a screen rectangle saved to (operation 0) or restored
 * from (operation 1) the save-bitmap cache at a pixel position.
 */
public class SaveBitmap extends ResidualBlock {

	int cacheIndex, left, top, right, bottom, cacheMode;

	public SaveBitmap(RdpSession session) {
		super(session);
	}

	@Override
	public int getOffset() {
		return 11;
	}

	@Override
	public int getLength() {
		return 1;
	}

	@Override
	public int getCount() {
		return 6;
	}

	@Override
	public void decodeItem(int i, int dataSize, boolean delta, byte[] b, Counter c) {
		switch (i) {
		case 0: cacheIndex = readInt(b, c, true); break;
		case 1: left = OffsetValueBlock.readOffset(this, b, c, left, delta); break;
		case 2: top = OffsetValueBlock.readOffset(this, b, c, top, delta); break;
		case 3: right = OffsetValueBlock.readOffset(this, b, c, right, delta); break;
		case 4: bottom = OffsetValueBlock.readOffset(this, b, c, bottom, delta); break;
		case 5: cacheMode = SingleByteBlock.readByte(this, b, c); break;
		}
	}

	@Override
	public ResidualBlock nextBlock() {
		SaveBitmap next = new SaveBitmap(getContext());
		next.cacheIndex = cacheIndex; next.left = left; next.top = top;
		next.right = right; next.bottom = bottom; next.cacheMode = cacheMode;
		return next;
	}

	public int getCacheIndex() { return cacheIndex; }
	public int getLeft() { return left; }
	public int getTop() { return top; }
	public int getRight() { return right; }
	public int getBottom() { return bottom; }
	public int getCacheMode() { return cacheMode; }
}

package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.SingleByteBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * ScrBlt primary order (type 2): destination rectangle, raster operation and source point.
 */
public class ScrBlt extends ResidualBlock {

	int left, top, width, height, rop, srcLeft, srcTop;

	public ScrBlt(RdpSession session) {
		super(session);
	}

	@Override
	public int getOffset() {
		return 2;
	}

	@Override
	public int getLength() {
		return 1;
	}

	@Override
	public int getCount() {
		return 7;
	}

	@Override
	public void decodeItem(int i, int dataSize, boolean delta, byte[] b, Counter c) {
		switch (i) {
		case 0: left = OffsetValueBlock.readOffset(this, b, c, left, delta); break;
		case 1: top = OffsetValueBlock.readOffset(this, b, c, top, delta); break;
		case 2: width = OffsetValueBlock.readOffset(this, b, c, width, delta); break;
		case 3: height = OffsetValueBlock.readOffset(this, b, c, height, delta); break;
		case 4: rop = SingleByteBlock.readByte(this, b, c); break;
		case 5: srcLeft = OffsetValueBlock.readOffset(this, b, c, srcLeft, delta); break;
		case 6: srcTop = OffsetValueBlock.readOffset(this, b, c, srcTop, delta); break;
		}
	}

	@Override
	public ResidualBlock nextBlock() {
		ScrBlt next = new ScrBlt(getContext());
		next.left = left; next.top = top; next.width = width; next.height = height;
		next.rop = rop; next.srcLeft = srcLeft; next.srcTop = srcTop;
		return next;
	}

	public int getLeft() { return left; }
	public int getTop() { return top; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	public int getRop() { return rop; }
	public int getSrcLeft() { return srcLeft; }
	public int getSrcTop() { return srcTop; }
}

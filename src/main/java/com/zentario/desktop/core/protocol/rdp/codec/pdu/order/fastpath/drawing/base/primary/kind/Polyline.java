package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.SingleByteBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.ByteArrayBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PackedColorBlock;

/**
 * Polyline primary order (type 22): start point, ROP2, pen colour and a list of delta-coded
 * points, kept here as absolute points.
 */
public class Polyline extends ResidualBlock {

	int startX, startY, mode, brushCache, color, count;
	int[][] points = new int[0][];

	public Polyline(RdpSession session) {
		super(session);
	}

	@Override
	public int getOffset() {
		return 22;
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
		case 0: startX = OffsetValueBlock.readOffset(this, b, c, startX, delta); break;
		case 1: startY = OffsetValueBlock.readOffset(this, b, c, startY, delta); break;
		case 2: mode = SingleByteBlock.readByte(this, b, c); break;
		case 3: brushCache = readShort(b, c, true); break;
		case 4: color = PackedColorBlock.readPacked(this, b, c); break;
		case 5: count = SingleByteBlock.readByte(this, b, c); break;
		case 6: points = decodePoints(ByteArrayBlock.readBytes(this, b, c)); break;
		}
	}

	// zero bits (2 per point: x delta is 0, y delta is 0) come first, then the non-zero deltas
	int[][] decodePoints(byte[] data) {
		int[][] result = new int[count][];
		int[] cursor = { (count + 3) / 4 };
		int x = startX;
		int y = startY;
		for (int n = 0; n < count; n++) {
			int zero = data[n / 4] << ((n % 4) * 2);
			if ((zero & 0x80) == 0) {
				x += readDelta(data, cursor);
			}
			if ((zero & 0x40) == 0) {
				y += readDelta(data, cursor);
			}
			result[n] = new int[] { x, y };
		}
		return result;
	}

	// one byte with a 6-bit signed value, or two when bit 7 is set
	static int readDelta(byte[] data, int[] cursor) {
		int v = data[cursor[0]++];
		int d = (v & 0x40) != 0 ? (v | ~0x3F) : (v & 0x3F);
		return (v & 0x80) != 0 ? (d << 8) | (data[cursor[0]++] & 0xFF) : d;
	}

	@Override
	public ResidualBlock nextBlock() {
		Polyline next = new Polyline(getContext());
		next.startX = startX; next.startY = startY; next.mode = mode; next.brushCache = brushCache;
		next.color = color; next.count = count; next.points = points;
		return next;
	}

	public int getStartX() { return startX; }
	public int getStartY() { return startY; }
	public int getMode() { return mode; }
	public int getColor() { return color; }
	public int[][] getPoints() { return points; }
}

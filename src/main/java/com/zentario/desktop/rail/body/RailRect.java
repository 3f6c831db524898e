/*
 * Rectangle of four two-byte edges (left, top, right and bottom), used as a nested RAIL body.
 * Encode and decode walk the fields in the same order, so a rectangle takes eight bytes and
 * round-trips unchanged. No check keeps right at or beyond left, or bottom at or beyond top.
 */
package com.zentario.desktop.rail.body;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class RailRect extends RailBody {
	private int left;
	private int top;
	private int right;
	private int bottom;

	public RailRect(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesPair(getLeft(), true));
		out.write(intToBytesPair(getTop(), true));
		out.write(intToBytesPair(getRight(), true));
		out.write(intToBytesPair(getBottom(), true));
	}

	@Override
	public void decode(byte[] content, Counter cursor) {
		// Each read advances the shared cursor, so the field order here must match encode.
		setLeft(readIntCursor(content, cursor, true));
		setTop(readIntCursor(content, cursor, true));
		setRight(readIntCursor(content, cursor, true));
		setBottom(readIntCursor(content, cursor, true));
	}

	public int getLeft() {
		return this.left;
	}

	public void setLeft(int left1) {
		this.left = left1;
	}

	public int getTop() {
		return this.top;
	}

	public void setTop(int top1) {
		this.top = top1;
	}

	public int getRight() {
		return this.right;
	}

	public void setRight(int right1) {
		this.right = right1;
	}

	public int getBottom() {
		return this.bottom;
	}

	public void setBottom(int bottom1) {
		this.bottom = bottom1;
	}
}

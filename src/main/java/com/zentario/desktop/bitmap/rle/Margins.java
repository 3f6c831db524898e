package com.zentario.desktop.bitmap.rle;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Four margin values (left, top, right, bottom) attached to a bitmap.
 */
public class Margins extends OutboundPacket {

	/** Left margin */
	int left = 0;

	/** Top margin */
	int top = 0;

	/** Right margin */
	int right = 0;

	/** Bottom margin */
	int bottom = 0;

	/**
	 * Create an empty margins instance for the given session.
	 * 
	 * @param context
	 *            the session owning this packet
	 */
	public Margins(RdpSession context) {
		super(context);
	}

	/**
	 * Marshal the four margin values to the output buffer
	 * 
	 * @param out
	 *            the output buffer to write the margins to
	 */
	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesPair(getLeft(), true));
		out.write(intToBytesPair(getTop(), true));
		out.write(intToBytesPair(getRight(), true));
		out.write(intToBytesPair(getBottom(), true));
	}

	/**
	 * Read the four margin values from the byte array
	 * 
	 * @param data
	 *            the raw bytes containing the four margins
	 * @param cursor
	 *            the current read position
	 */
	@Override
	public void decode(byte[] data, Counter cursor) {
		setLeft(readIntCursor(data, cursor, true));
		setTop(readIntCursor(data, cursor, true));
		setRight(readIntCursor(data, cursor, true));
		setBottom(readIntCursor(data, cursor, true));
	}

	/**
	 * Return the left margin
	 * 
	 * @return left margin
	 */
	public int getLeft() {
		return left;
	}

	/**
	 * Set the left margin
	 * 
	 * @param left
	 *            left margin
	 */
	public void setLeft(int left) {
		this.left = left;
	}

	/**
	 * Return the top margin
	 * 
	 * @return top margin
	 */
	public int getTop() {
		return top;
	}

	/**
	 * Set the top margin
	 * 
	 * @param top
	 *            top margin
	 */
	public void setTop(int top) {
		this.top = top;
	}

	/**
	 * Return the right margin
	 * 
	 * @return right margin
	 */
	public int getRight() {
		return right;
	}

	/**
	 * Set the right margin
	 * 
	 * @param right
	 *            right margin
	 */
	public void setRight(int right) {
		this.right = right;
	}

	/**
	 * Return the bottom margin
	 * 
	 * @return bottom margin
	 */
	public int getBottom() {
		return bottom;
	}

	/**
	 * Set the bottom margin
	 * 
	 * @param bottom
	 *            bottom margin
	 */
	public void setBottom(int bottom) {
		this.bottom = bottom;
	}

}

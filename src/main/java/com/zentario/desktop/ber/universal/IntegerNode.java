/*
 * INTEGER node that holds its value in a Java int.
 */
package com.zentario.desktop.ber.universal;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IntegerNode extends BerNode {

	int value;

	public IntegerNode(BerDecoder decoder) {
		super(decoder);
		this.value = 0;
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	@Override
	public int defaultTag() {
		return 0x02;
	}

	@Override
	public void parseContent(byte[] content) {
		// ByteBuffer.getInt reads the first four bytes of the result as big-endian, so
		// transformBytes must yield at least four bytes.
		byte[] number = transformBytes(content, false);
		ByteBuffer buffer = ByteBuffer.wrap(number, 0, number.length);
		buffer.order(ByteOrder.BIG_ENDIAN);
		this.setValue(buffer.getInt());
	}

	@Override
	public byte[] encodeContent() {
		byte[] content = EMPTY;
		int value = this.getValue();
		// The byte count comes from lengthSize of the value itself.
		content = this.intToBytesSized(value, false, lengthSize(value));

		return content;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

}

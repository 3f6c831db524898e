/*
 * BOOLEAN node holding a single flag.
 */
package com.zentario.desktop.ber.universal;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;

public class BooleanNode extends BerNode {

	boolean value;

	public BooleanNode(BerDecoder decoder) {
		super(decoder);
		this.value = false;
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	@Override
	public int defaultTag() {
		return 0x01;
	}

	@Override
	public void parseContent(byte[] content) {
		// Only the first content octet is examined.
		this.setValue(content[0] != 0); // true all non-zeros values
	}

	@Override
	public byte[] encodeContent() {
		// Encodes false as 0x00 and true as 0x01, whatever non-zero byte was decoded.
		byte[] content = new byte[] { 0 };
		if (this.getValue()) {
			content[0] = 1;
		}

		return content;
	}

	public boolean getValue() {
		return value;
	}

	/**
	 * Returns the same field as getValue.
	 */
	public boolean isValue() {
		return value;
	}

	public void setValue(boolean value) {
		this.value = value;
	}

}

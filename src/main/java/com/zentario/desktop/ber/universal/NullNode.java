/*
 * NULL node. Its content is ignored when decoding and is empty when encoding.
 */
package com.zentario.desktop.ber.universal;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;

public class NullNode extends BerNode {

	public NullNode(BerDecoder decoder) {
		super(decoder);
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	@Override
	public int defaultTag() {
		return 0x05;
	}

	@Override
	public void parseContent(byte[] content) {
		// intentionally empty
	}

	@Override
	public byte[] encodeContent() {
		return EMPTY;
	}

}

/*
 * End-of-contents node, tag 0, which encodes to empty content.
 */
package com.zentario.desktop.ber.universal;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;

public class EndOfContentNode extends BerNode {

	public EndOfContentNode(BerDecoder decoder) {
		super(decoder);
	}

	@Override
	public boolean isStructured() {
		// Non-empty content is still decoded into children, even though encoding ignores them.
		return this.getContent().length > 0;
	}

	@Override
	public void parseContent(byte[] content) {
		// intentionally empty
	}

	@Override
	public byte[] encodeContent() {
		return EMPTY;
	}

	@Override
	public int defaultTag() {
		return 0x00;
	}

}

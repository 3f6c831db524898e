/*
 * Fallback node for tags that createNode does not map. It keeps its raw content unparsed and
 * encodes it back unchanged.
 */
package com.zentario.desktop.ber;

public class UnknownNode extends BerNode {

	public UnknownNode(BerDecoder decoder) {
		super(decoder);
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	@Override
	public int defaultTag() {
		return 0;
	}

	@Override
	public void parseContent(byte[] content) {
		// intentionally empty
	}

	@Override
	public byte[] encodeContent() {
		return this.getContent();
	}

}

/*
 * OCTET STRING node that keeps its content bytes as they are.
 */
package com.zentario.desktop.ber.universal;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;

public class OctetStringNode extends BerNode {

	byte[] data;

	public OctetStringNode(BerDecoder decoder) {
		super(decoder);
		this.data = EMPTY;
	}

	@Override
	public boolean isStructured() {
		// Only the constructed form with content is decoded into child elements.
		return this.getConstructed() == 0x01 && this.getContent().length > 0;
	}
	
	@Override
	public int defaultTag() {
		return 0x04;
	}

	@Override
	public void parseContent(byte[] content) {
		// Stores the same array object as the content, not a copy, so changes to one show in the
		// other.
		this.setData(content);
	}

	@Override
	public byte[] encodeContent() {
		return this.getData();
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}

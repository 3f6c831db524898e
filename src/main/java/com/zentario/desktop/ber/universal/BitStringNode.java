/*
 * BIT STRING node. The first content octet holds the unused-bit count and the remaining octets
 * hold the bits.
 */
package com.zentario.desktop.ber.universal;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;

public class BitStringNode extends BerNode {

	byte data[];
	byte unusedBits;

	public BitStringNode(BerDecoder decoder) {
		super(decoder);

		this.data = EMPTY;
		this.unusedBits = 0x00;
	}

	@Override
	public boolean isStructured() {
		// Only the constructed form with content is split into child elements.
		return this.getConstructed() == 0x01 && this.getContent().length > 0;
	}

	@Override
	public int defaultTag() {
		return 3;
	}

	@Override
	public void parseContent(byte[] content) {
		// Empty content gives a count of zero and empty data, with no octet read.
		if (content.length == 0) {
			this.setUnusedBits((byte) 0x00);
			this.setData(EMPTY);
			return;
		}
		// Example: content {0x06, 0xA0} gives unusedBits 6 and data {0xA0}.
		this.setUnusedBits(content[0]);
		byte[] data = new byte[content.length - 1];
		System.arraycopy(content, 1, data, 0, data.length);
		this.setData(data);
	}

	@Override
	public byte[] encodeContent() {
		// Rebuilds the content as the count octet followed by the data, so {0xA0} with 6 unused
		// bits becomes {0x06, 0xA0}.
		byte[] content = EMPTY;
		byte[] data = this.getData();
		content = new byte[data.length + 1];
		content[0] = this.getUnusedBits();
		System.arraycopy(data, 0, content, 1, data.length);
		return content;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public byte getUnusedBits() {
		return unusedBits;
	}

	public void setUnusedBits(byte unusedBits) {
		this.unusedBits = unusedBits;
	}

}

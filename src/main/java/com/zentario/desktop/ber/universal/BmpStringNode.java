/*
 * BMPString node. Its content is UTF-16 big-endian, two bytes per character.
 */
package com.zentario.desktop.ber.universal;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;

import java.nio.charset.StandardCharsets;

public class BmpStringNode extends BerNode {

	String text;

	public BmpStringNode(BerDecoder decoder) {
		super(decoder);
		this.text = "";
	}

	@Override
	public boolean isStructured() {
		// Only the constructed form with content is decoded into child elements.
		return this.getConstructed() == 0x01 && this.getContent().length > 0;
	}

	@Override
	public int defaultTag() {
		return 30;
	}

	@Override
	public void parseContent(byte[] content) {
		// Example: content {0x00, 0x41} decodes to "A". An odd trailing byte is handled by the
		// charset decoder.
		this.setText(new String(content, StandardCharsets.UTF_16BE));
	}

	@Override
	public byte[] encodeContent() {
		return this.getText().getBytes(StandardCharsets.UTF_16BE);
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}

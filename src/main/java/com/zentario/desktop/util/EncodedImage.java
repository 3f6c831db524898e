/*
 * Holds encoded image bytes together with their format name and a length that is stored as given
 * rather than read from the buffer.
 */
package com.zentario.desktop.util;

import java.nio.ByteBuffer;

public class EncodedImage {
	private ByteBuffer data;
	private String format;
	private int length;

	public EncodedImage(ByteBuffer data, String format, int length) {
		super();
		this.data = data;
		this.format = format;
		this.length = length;
	}

	public ByteBuffer getData() {
		return data;
	}

	public int getLength() {
		return length;
	}

	public String getFormat() {
		return format;
	}

}

/*
 * Pairs a byte array with a logical length that may be shorter than the array, so only the first
 * length bytes count.
 */
package com.zentario.desktop.util;

public class ByteBlock {
	public final int length;
	public final byte[] bytes;

	public ByteBlock(int length) {
		this.length = length;
		this.bytes = new byte[length];
	}

	public ByteBlock(int length, byte[] bytes) {
		if (bytes == null || bytes.length < length) {
			throw new IllegalArgumentException("bytes.length must not smaller than length");
		}
		this.length = length;
		// The array is kept by reference, not copied; copyBytes is the way to get an independent
		// array of exactly length bytes.
		this.bytes = bytes;
	}
	
	public byte[] copyBytes() {
		byte[] buffer = new byte[length];
		System.arraycopy(bytes, 0, buffer, 0, length);
		return buffer;
	}
}

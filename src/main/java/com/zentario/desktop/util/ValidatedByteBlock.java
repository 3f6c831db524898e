/*
 * A ByteBlock subtype with identical checks and storage, adding no behaviour.
 */
package com.zentario.desktop.util;

public class ValidatedByteBlock extends ByteBlock {

	public ValidatedByteBlock(int length, byte[] bytes) {
		super(length, bytes);
	}
}

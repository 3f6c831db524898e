/*
 * Gives access to the raw bytes that an input event carries.
 */
package com.zentario.desktop.terminal.input;

public interface ByteSource {
	public byte[] getBytes();
}

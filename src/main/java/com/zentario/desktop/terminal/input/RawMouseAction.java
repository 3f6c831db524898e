/*
 * A Lanterna MouseAction that also carries a byte array built from a list of chars, exposed
 * through ByteSource.
 */
package com.zentario.desktop.terminal.input;

import com.googlecode.lanterna.TerminalPosition;
import com.googlecode.lanterna.input.MouseAction;
import com.googlecode.lanterna.input.MouseActionType;

import java.util.List;

public class RawMouseAction extends MouseAction implements ByteSource {
	/**
	 * Null when the constructor received a null or empty list.
	 */
	private byte[] rawBytes;

	public RawMouseAction(MouseActionType type, int button, TerminalPosition position, List<Character> bytes) {
		super(type, button, position);
		setBytes(bytes);
	}

	@Override
	public byte[] getBytes() {
		return rawBytes;
	}

	/**
	 * Each char keeps only its low 8 bits; a null or empty list changes nothing.
	 */
	public void setBytes(List<Character> bytes) {
		if (bytes != null && bytes.size() > 0) {
			rawBytes = new byte[bytes.size()];
			for (int i = 0; i < bytes.size(); i++) {
				rawBytes[i] = (byte) bytes.get(i).charValue();
			}
		}
	}

}

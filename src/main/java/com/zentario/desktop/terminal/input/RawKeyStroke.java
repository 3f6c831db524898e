/*
 * A Lanterna KeyStroke that also carries a byte array built from a list of chars, exposed through
 * ByteSource. Each constructor mirrors a KeyStroke constructor, optionally followed by that list.
 * Constructors without the list leave the bytes null.
 */
package com.zentario.desktop.terminal.input;

import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.util.List;

public class RawKeyStroke extends KeyStroke implements ByteSource {
	/**
	 * Null until setBytes receives a non-empty list, so getBytes can return null.
	 */
	private byte[] rawBytes;

	public RawKeyStroke(KeyType keyType) {
		super(keyType);
	}

	public RawKeyStroke(KeyType keyType, boolean ctrlDown, boolean altDown) {
		super(keyType, ctrlDown, altDown);
	}

	public RawKeyStroke(KeyType keyType, boolean ctrlDown, boolean altDown, boolean shiftDown) {
		super(keyType, ctrlDown, altDown, shiftDown);
	}

	/**
	 * This and the other Character constructor without a shift flag pass shiftDown as false.
	 */
	public RawKeyStroke(Character character, boolean ctrlDown, boolean altDown) {
		super(character, ctrlDown, altDown, false);
	}

	public RawKeyStroke(Character character, boolean ctrlDown, boolean altDown, boolean shiftDown) {
		super(character, ctrlDown, altDown, shiftDown);
	}

	public RawKeyStroke(KeyType keyType, List<Character> bytes) {
		super(keyType);
		setBytes(bytes);
	}

	public RawKeyStroke(KeyType keyType, boolean ctrlDown, boolean altDown, List<Character> bytes) {
		super(keyType, ctrlDown, altDown);
		setBytes(bytes);
	}

	public RawKeyStroke(KeyType keyType, boolean ctrlDown, boolean altDown, boolean shiftDown, List<Character> bytes) {
		super(keyType, ctrlDown, altDown, shiftDown);
		setBytes(bytes);
	}

	public RawKeyStroke(Character character, boolean ctrlDown, boolean altDown, List<Character> bytes) {
		super(character, ctrlDown, altDown, false);
		setBytes(bytes);
	}

	public RawKeyStroke(Character character, boolean ctrlDown, boolean altDown, boolean shiftDown,
			List<Character> bytes) {
		super(character, ctrlDown, altDown, shiftDown);
		setBytes(bytes);
	}

	/**
	 * Returns the internal array itself, so a caller that changes it changes this key stroke.
	 */
	@Override
	public byte[] getBytes() {
		return rawBytes;
	}

	/**
	 * Each char is narrowed to its low 8 bits, e.g. 'A' (65) stays 65 while char 233 becomes -23.
	 * A null or empty list leaves the previous bytes in place.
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

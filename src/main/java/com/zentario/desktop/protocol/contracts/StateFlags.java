package com.zentario.desktop.protocol.contracts;

/**
 * Flags read from a string of letters.
 */
public interface StateFlags {
	boolean isValid();

	boolean isLocked();

	boolean isOpen();
}

package com.zentario.desktop.protocol.contracts;

/**
 * Maps a value read from the wire (a pixel or colour of some depth) to the colour it stands for.
 */
public interface IndexedLookup {
	int getFirst(int value);
}

package com.jediterm.terminal;

/**
 * Stand-in for the terminal emulator library's colour (not served by any registry): a palette
 * index 0..15.
 */
public final class TerminalColor {
	private final int index;

	private TerminalColor(int index) {
		this.index = index;
	}

	public static TerminalColor index(int index) {
		return new TerminalColor(index);
	}

	public int getIndex() {
		return index;
	}
}

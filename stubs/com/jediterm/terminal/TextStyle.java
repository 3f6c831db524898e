package com.jediterm.terminal;

/**
 * Stand-in for the terminal emulator library's text style (not served by any registry): foreground
 * and background colours (null for the default), bold and inverse.
 */
public final class TextStyle {
	private final TerminalColor foreground;
	private final TerminalColor background;
	private final boolean bold;
	private final boolean inverse;

	public TextStyle(TerminalColor foreground, TerminalColor background) {
		this(foreground, background, false, false);
	}

	public TextStyle(TerminalColor foreground, TerminalColor background, boolean bold, boolean inverse) {
		this.foreground = foreground;
		this.background = background;
		this.bold = bold;
		this.inverse = inverse;
	}

	public TerminalColor getForeground() {
		return foreground;
	}

	public TerminalColor getBackground() {
		return background;
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isInverse() {
		return inverse;
	}
}

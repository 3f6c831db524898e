package com.jediterm.terminal.emulator.charset;

/**
 * Stand-in for the terminal emulator library's character sets (not served by any registry): the
 * sets a shell designates with ESC ( x / ESC ) x. map returns the character to show, or -1 when the
 * set leaves the character as it is.
 */
public enum CharacterSet {
	DEC_SPECIAL_GRAPHICS('0'), UK('A'), US_ASCII('B');

	/** DEC special graphics for '_' (0x5f) .. '~' (0x7e): the line-drawing characters. */
	private static final String GRAPHICS = "\u00a0\u25c6\u2592\u2409\u240c\u240d\u240a\u00b0\u00b1\u2424\u240b"
			+ "\u2518\u2510\u250c\u2514\u253c\u23ba\u23bb\u2500\u23bc\u23bd\u251c\u2524\u2534\u252c\u2502"
			+ "\u2264\u2265\u03c0\u2260\u00a3\u00b7";

	private final char designator;

	CharacterSet(char designator) {
		this.designator = designator;
	}

	public static CharacterSet valueOf(char designator) {
		for (CharacterSet set : values()) {
			if (set.designator == designator) {
				return set;
			}
		}
		return US_ASCII;
	}

	public int map(int ch) {
		if (this == DEC_SPECIAL_GRAPHICS && ch >= 0x5f && ch <= 0x7e) {
			return GRAPHICS.charAt(ch - 0x5f);
		}
		if (this == UK && ch == '#') {
			return '\u00a3';
		}
		return -1;
	}
}

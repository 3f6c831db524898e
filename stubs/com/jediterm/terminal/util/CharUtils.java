package com.jediterm.terminal.util;

/**
 * Stand-in for the terminal emulator library's character helpers (not served by any registry):
 * the number of screen cells a text takes, with East Asian wide characters taking two.
 */
public final class CharUtils {
	private CharUtils() {
	}

	public static boolean isDoubleWidthCharacter(int c, boolean ambiguousIsDWC) {
		Character.UnicodeBlock b = Character.UnicodeBlock.of(c);
		return b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || b == Character.UnicodeBlock.HANGUL_SYLLABLES
				|| b == Character.UnicodeBlock.HIRAGANA || b == Character.UnicodeBlock.KATAKANA
				|| b == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| b == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}

	public static int countStringWidth(String s, boolean ambiguousIsDWC) {
		int width = 0;
		for (int i = 0; i < s.length(); i++) {
			width += isDoubleWidthCharacter(s.charAt(i), ambiguousIsDWC) ? 2 : 1;
		}
		return width;
	}
}

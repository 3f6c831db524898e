/*
 * Matches a string against a shell-style glob with ?, *, bracket classes and backslash escapes,
 * steered by bit flags. It walks the pattern with a matching index into the string; at * it finds
 * the next literal pattern character and recursively tries the rest of the pattern at each string
 * position holding that character.
 */
package com.zentario.desktop.util;

import java.io.File;

public class WildcardMatcher {

	/**
	 * Bit masks combined with |; with this flag no wildcard or class matches File.separatorChar.
	 */
	public static final int MATCH_PATH_SEPARATOR = 1;

	public static final int NO_ESCAPE = 2;

	/**
	 * With this flag a leading dot, at the start or just after a separator, must be matched by a
	 * literal dot.
	 */
	public static final int DOT_NEEDS_EXPLICIT_MATCH = 4;

	/**
	 * Same bit as MATCH_PATH_SEPARATOR, so either name enables the same behaviour.
	 */
	public static final int MATCH_PATH_SEPARATOR_ALIAS = 1;

	public static final int LEADING_DIR_MATCH = 8;

	public static final int CASE_INSENSITIVE = 16;

	public static final boolean DISABLED = false;

	public static final boolean ENABLED = true;

	// ?：代替了一个字符
	// *：代替了零个或多个字符

	public static boolean matches(String pattern, String str, int flags) {
		int patLength = pattern.length();
		int si = 0;

		for (int pi = 0; pi < patLength; ++pi) {
			char c = pattern.charAt(pi);
			c = normalizeChar(c, flags);
			switch (c) {
			case '*':
				if (((flags & DOT_NEEDS_EXPLICIT_MATCH) != 0) && (si < str.length()) && (str.charAt(si) == '.')
						&& ((si == 0) || (((flags & MATCH_PATH_SEPARATOR) != 0)
								&& (str.charAt(si - 1) == File.separatorChar)))) {
					return false;
				}

				// Reads the '*' and steps past it; the loop then consumes any run of further * and
				// ?, each ? taking one string character, and a pattern ending there matches the
				// rest.
				c = pattern.charAt(pi++);
				while ((c == '?') || (c == '*')) {
					if (pi == pattern.length())
						return true;
					if ((((flags & MATCH_PATH_SEPARATOR) != 0) && (si < str.length()) && (str.charAt(si) == File.separatorChar))
							|| ((c == '?') && (str.length() == si))) {
						return false;
					}
					if (c == '?')
						si++;
					c = pattern.charAt(pi++);
				}

				if (str.length() == si) {
					return false;
				}

				char next;

				if (((flags & NO_ESCAPE) == 0) && (c == '\\')) {
					next = pattern.charAt(pi);
				} else {
					next = c;
				}
				next = normalizeChar(next, flags);
				// Steps pi back so the recursive call starts at the literal character after the
				// stars.
				pi--;

				// For "*.txt" against "a.txt", next is '.', found at index 1, and matches(".txt",
				// ".txt") succeeds; a '[' cannot be pre-checked, so every position is tried.
				while (str.length() != si) {
					if (((c == '[') || (normalizeChar(str.charAt(si), flags) == next))
							&& (matches(pattern.substring(pi), str.substring(si), flags & ~DOT_NEEDS_EXPLICIT_MATCH))) {
						return true;
					}
					++si;
				}
				return false;
			case '?':
				if (str.length() == si) {
					return false;
				}
				if (((flags & MATCH_PATH_SEPARATOR) != 0) && (str.charAt(si) == File.separatorChar)) {
					return false;
				}
				if (((flags & DOT_NEEDS_EXPLICIT_MATCH) != 0) && (str.charAt(si) == '.')
						&& ((si == 0) || (((flags & MATCH_PATH_SEPARATOR) != 0)
								&& (str.charAt(si - 1) == File.separatorChar)))) {
					return false;
				}
				break;
			case '[':
				if (str.length() == si) {
					return false;
				}

				if (((flags & DOT_NEEDS_EXPLICIT_MATCH) != 0) && (str.charAt(si) == '.')
						&& ((si == 0) || (((flags & MATCH_PATH_SEPARATOR) != 0)
								&& (str.charAt(si - 1) == File.separatorChar)))) {
					return false;
				}

				boolean nottop = (pattern.charAt(pi + 1) == '!') || (pattern.charAt(pi + 1) == '^');
				if (nottop) {
					pi++;
				}
				boolean found = false;
				pi++;
				char pj = pattern.charAt(pi);
				do {
					char range_start = pj;
					if (((flags & NO_ESCAPE) == 0) && (pj == '\\')) {
						range_start = pattern.charAt(pi++);
					}
					char prev_chr = normalizeChar(range_start, flags);
					char range_end = prev_chr;
					if (pi == pattern.length()) {
						return false;
					}
					pi++;
					pj = normalizeChar(pattern.charAt(pi), flags);
					if (((flags & MATCH_PATH_SEPARATOR) != 0) && (pj == File.separatorChar)) {
						return false;
					}
					// 区间形式，例如 a-z
					if ((pj == '-') && (pattern.charAt(pi + 1) != ']')) {
						char end_chr = pattern.charAt(++pi);
						if (((flags & NO_ESCAPE) == 0) && (end_chr == '\\')) {
							end_chr = pattern.charAt(++pi);
						}
						if (pi + 1 == pattern.length())
							return false;
						range_end = normalizeChar(end_chr, flags);
						pj = pattern.charAt(++pi);
					}

					char str_chr = normalizeChar(str.charAt(si), flags);
					if ((str_chr >= prev_chr) && (str_chr <= range_end)) {
						found = true;
						break;
					}
				} while ((pj != ']') || (found));

				// No hit in a plain class fails, while no hit in a negated class matches one
				// character.
				if ((!nottop) && (!found)) {
					return false;
				}
				// After a hit the rest of the class is skipped to its ']', honouring escapes; a
				// hit in a negated class means no match.
				if (found) {
					while (pj != ']') {
						if (pi + 1 >= pattern.length()) {
							return false;
						}
						pj = pattern.charAt(++pi);
						if (((flags & NO_ESCAPE) != 0) || (pj != '\\'))
							continue;
						pi++;
					}
					if (nottop) {
						return false;
					}
				}
				break;
			case '\\':
				if ((flags & NO_ESCAPE) == 0) {
					c = normalizeChar(pattern.charAt(++pi), flags);
				}
				if ((si >= str.length()) || (normalizeChar(str.charAt(si), flags) != c))
					return false;
				break;
			default:
				if ((si >= str.length()) || (c != normalizeChar(str.charAt(si), flags)))
					return false;
				break;
			}

			// Each single-character element consumes one string character; * returns from inside
			// its case and never reaches here.
			++si;
		}

		if (str.length() == si) {
			return true;
		}
		// With LEADING_DIR_MATCH, leftover text starting with a separator still matches, so "src"
		// matches "src/Main.java" where the separator is '/'.
		return ((flags & LEADING_DIR_MATCH) != 0) && (str.charAt(si) == File.separatorChar);
	}

	/**
	 * Lowercases when CASE_INSENSITIVE is set, so "A" and "a" compare equal.
	 */
	protected static char normalizeChar(char c, int flags) {
		if ((flags & CASE_INSENSITIVE) != 0) {
			return Character.toLowerCase(c);
		}
		return c;
	}

}

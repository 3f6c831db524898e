/*
 * Two constant lookup tables keyed by keyboard scan code. scanCodeChars gives printable keys their
 * characters, and scanCodeKeys gives lanterna KeyStroke values for keys such as Escape, the
 * arrows, Enter and F1 to F12. Fields in an interface are implicitly public, static and final, so
 * users read the maps directly. The keypad codes 0x47 to 0x53 are in both maps.
 */
package com.zentario.desktop.screen.codec;

import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.util.HashMap;
import java.util.Map;

public interface ScanCodeTables {

	/**
	 * Index 0 is the unshifted character and index 1 the shifted one. Letter keys carry flags
	 * "11", other printable main-block keys "10", and space and keypad keys "00".
	 */
	static Map<Integer, char[]> scanCodeChars = new HashMap<Integer, char[]>() {

		{
			// keyboard scan codes and mapping:
			// unshifted char, shifted char, then two flag characters.
			put(0x29, "`~10".toCharArray());
			put(0x02, "1!10".toCharArray());
			put(0x03, "2@10".toCharArray());
			put(0x04, "3#10".toCharArray());
			put(0x05, "4$10".toCharArray());
			put(0x06, "5%10".toCharArray());
			put(0x07, "6^10".toCharArray());
			put(0x08, "7&10".toCharArray());
			put(0x09, "8*10".toCharArray());
			put(0x0A, "9(10".toCharArray());
			put(0x0B, "0)10".toCharArray());
			put(0x0C, "-_10".toCharArray());
			put(0x0D, "=+10".toCharArray());

			put(0x10, "qQ11".toCharArray());
			put(0x11, "wW11".toCharArray());
			put(0x12, "eE11".toCharArray());
			put(0x13, "rR11".toCharArray());
			put(0x14, "tT11".toCharArray());
			put(0x15, "yY11".toCharArray());
			put(0x16, "uU11".toCharArray());
			put(0x17, "iI11".toCharArray());
			put(0x18, "oO11".toCharArray());
			put(0x19, "pP11".toCharArray());
			put(0x1A, "[{10".toCharArray());
			put(0x1B, "]}10".toCharArray());
			put(0x2B, "\\|10".toCharArray());

			put(0x1E, "aA11".toCharArray());
			put(0x1F, "sS11".toCharArray());
			put(0x20, "dD11".toCharArray());
			put(0x21, "fF11".toCharArray());
			put(0x22, "gG11".toCharArray());
			put(0x23, "hH11".toCharArray());
			put(0x24, "jJ11".toCharArray());
			put(0x25, "kK11".toCharArray());
			put(0x26, "lL11".toCharArray());
			put(0x27, ";:10".toCharArray());
			put(0x28, "'\"10".toCharArray());

			put(0x2C, "zZ11".toCharArray());
			put(0x2D, "xX11".toCharArray());
			put(0x2E, "cC11".toCharArray());
			put(0x2F, "vV11".toCharArray());
			put(0x30, "bB11".toCharArray());
			put(0x31, "nN11".toCharArray());
			put(0x32, "mM11".toCharArray());
			put(0x33, ",<10".toCharArray());
			put(0x34, ".>10".toCharArray());
			put(0x35, "/?10".toCharArray());

			// Space; both characters are blanks.
			put(0x39, "  00".toCharArray());
			put(0x37, "**00".toCharArray());
			put(0x4A, "--00".toCharArray());
			// 0x47 to 0x53 also map to Home, the arrows, PageUp/PageDown, End, Insert and Delete
			// in scanCodeKeys; for example, 0x48 gives '8' here and ArrowUp there, and the caller
			// decides which to use.
			put(0x47, "7700".toCharArray());
			put(0x48, "8800".toCharArray());
			put(0x49, "9900".toCharArray());
			put(0x4E, "++00".toCharArray());
			// Lowercase hex literals; these are the same keys as 0x4B to 0x4F in scanCodeKeys.
			put(0x4b, "4400".toCharArray());
			put(0x4c, "5500".toCharArray());
			put(0x4d, "6600".toCharArray());
			put(0x4f, "1100".toCharArray());
			put(0x50, "2200".toCharArray());
			put(0x51, "3300".toCharArray());
			put(0x52, "0000".toCharArray());
			put(0x53, "..00".toCharArray());
		}
	};

	/**
	 * Keys that have no entry in scanCodeChars, plus the shared keypad codes.
	 */
	static Map<Integer, KeyStroke> scanCodeKeys = new HashMap<Integer, KeyStroke>() {

		{
			// some special keys.
			put(0x01, new KeyStroke(KeyType.Escape));
			put(0x0E, new KeyStroke(KeyType.Backspace));
			put(0x4B, new KeyStroke(KeyType.ArrowLeft));
			put(0x4D, new KeyStroke(KeyType.ArrowRight));
			put(0x48, new KeyStroke(KeyType.ArrowUp));
			put(0x50, new KeyStroke(KeyType.ArrowDown));
			put(0x52, new KeyStroke(KeyType.Insert));
			put(0x53, new KeyStroke(KeyType.Delete));
			put(0x47, new KeyStroke(KeyType.Home));
			put(0x4F, new KeyStroke(KeyType.End));
			put(0x49, new KeyStroke(KeyType.PageUp));
			put(0x51, new KeyStroke(KeyType.PageDown));
			put(0x0F, new KeyStroke(KeyType.Tab));
			// Enter (0x1C) and Tab (0x0F) exist only here, not in scanCodeChars.
			put(0x1C, new KeyStroke(KeyType.Enter));

			put(0x3B, new KeyStroke(KeyType.F1));
			put(0x3C, new KeyStroke(KeyType.F2));
			put(0x3D, new KeyStroke(KeyType.F3));
			put(0x3E, new KeyStroke(KeyType.F4));
			put(0x3F, new KeyStroke(KeyType.F5));
			put(0x40, new KeyStroke(KeyType.F6));
			put(0x41, new KeyStroke(KeyType.F7));
			put(0x42, new KeyStroke(KeyType.F8));
			put(0x43, new KeyStroke(KeyType.F9));
			put(0x44, new KeyStroke(KeyType.F10));
			// F11 and F12 are at 0x57 and 0x58, apart from F1 to F10, which run from 0x3B to 0x44.
			put(0x57, new KeyStroke(KeyType.F11));
			put(0x58, new KeyStroke(KeyType.F12));
		}
	};
}

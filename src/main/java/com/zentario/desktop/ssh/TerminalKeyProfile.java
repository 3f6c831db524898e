package com.zentario.desktop.ssh;

import com.googlecode.lanterna.input.BasicCharacterPattern;
import com.googlecode.lanterna.input.CharacterPattern;
import com.googlecode.lanterna.input.DefaultKeyDecodingProfile;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The library's key decoding plus the VT220 sequences that PuTTY and other SSH clients send for
 * Home, End and F1..F4.
 */
public class TerminalKeyProfile extends DefaultKeyDecodingProfile {
	private static final char ESC = 0x1b;

	@Override
	public Collection<CharacterPattern> getPatterns() {
		List<CharacterPattern> patterns = new ArrayList<>(super.getPatterns());
		patterns.add(new BasicCharacterPattern(new KeyStroke(KeyType.Home), ESC, '[', '1', '~'));
		patterns.add(new BasicCharacterPattern(new KeyStroke(KeyType.End), ESC, '[', '4', '~'));
		patterns.add(new BasicCharacterPattern(new KeyStroke(KeyType.F1), ESC, '[', '1', '1', '~'));
		patterns.add(new BasicCharacterPattern(new KeyStroke(KeyType.F2), ESC, '[', '1', '2', '~'));
		patterns.add(new BasicCharacterPattern(new KeyStroke(KeyType.F3), ESC, '[', '1', '3', '~'));
		patterns.add(new BasicCharacterPattern(new KeyStroke(KeyType.F4), ESC, '[', '1', '4', '~'));
		return patterns;
	}
}

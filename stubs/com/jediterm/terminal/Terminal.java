package com.jediterm.terminal;

import com.jediterm.terminal.model.StyleState;

/**
 * Stand-in for the terminal emulator library's terminal operations (not served by any registry).
 * Cursor x counts from 0, cursor y from 1; cursorPosition takes both counted from 1.
 */
public interface Terminal {
	/** Carriage return and line feed; true when the screen scrolled. */
	boolean nextLine();

	StyleState getStyleState();

	void characterAttributes(TextStyle style);

	void writeCharacters(String text);

	void cursorPosition(int x, int y);

	/** 0: cursor to end of line, 1: start of line to cursor, 2: whole line. */
	void eraseInLine(int mode);

	void cursorForward(int count);

	void cursorDown(int count);

	int getCursorX();

	int getCursorY();
}

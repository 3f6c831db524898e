/*
 * Holds the state of a single-line text input: key strokes edit a text buffer around a cursor.
 * After each key, the display widths of the whole text and of the text before the cursor are
 * recomputed. Screen column, row, scroll offset and column limit are only stored here for callers.
 * In masked mode the text is shown as asterisks and widths count one column per char.
 */
package com.zentario.desktop.terminal.input;

import com.zentario.desktop.util.StringUtils2;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.jediterm.terminal.util.CharUtils;

public class LineEditor {

	private int screenColumn;
	private int screenRow;
	private int scrollOffset;
	private int columnLimit;
	/**
	 * Index into text, kept between 0 and text.length() by every edit and by setText.
	 */
	private int cursor;
	/**
	 * Display columns of the whole text and of the part before the cursor; measured with CharUtils
	 * when the text is shown, otherwise one per char.
	 */
	private int textWidth;
	private int cursorWidth;
	private StringBuilder text = new StringBuilder("");
	/**
	 * When false, the text is masked; reset turns it back on.
	 */
	private boolean showText = true;

	public void handleKey(KeyStroke keyStroke) {
		switch (keyStroke.getKeyType()) {
		case Character:
			char character = keyStroke.getCharacter();
			// Ctrl+U deletes everything before the cursor, e.g. "abcdef" with cursor 4 becomes
			// "ef" with cursor 0.
			if (keyStroke.isCtrlDown() && character == 'u') {
				text = text.delete(0, cursor);
				cursor = 0;
			} else {
				// Any other character, including Ctrl combinations such as Ctrl+C, is inserted at
				// the cursor, so interrupts have to be caught with isInterrupt before handleKey.
				text.insert(cursor, keyStroke.getCharacter());
				cursor++;
			}
			break;
		case ArrowLeft:
			if (cursor > 0) {
				cursor--;
			}
			break;
		case ArrowRight:
			if (cursor < text.length()) {
				cursor++;
			}
			break;
		case Home:
			cursor = 0;
			break;
		case End:
			cursor = text.length();
			break;
		case Backspace:
			if (cursor > 0) {
				// Removes the char left of the cursor, e.g. "abc" with cursor 2 becomes "ac" with
				// cursor 1.
				text.deleteCharAt(cursor - 1);
				cursor--;
			}
			break;
		// Up and Down, which isHistoryKey reports, end up here and leave text and cursor
		// untouched.
		default:
			break;
		}
		// Runs after every key, even ignored ones, so the widths match the text and cursor after
		// each call.
		updateWidths();
	}

	public boolean isInterrupt(KeyStroke keyStroke) {
		if (keyStroke.getKeyType() == KeyType.Character) {
			char character = keyStroke.getCharacter();
			if (keyStroke.isCtrlDown() && (character == 'c' || character == 'd')) {
				return true;
			}
		}
		return false;
	}

	public boolean isHistoryKey(KeyStroke keyStroke) {
		KeyType keyType = keyStroke.getKeyType();
		switch (keyType) {
		case ArrowUp:
		case ArrowDown:
			return true;
		default:
			return false;
		}
	}

	public void setShowText(boolean showText) {
		this.showText = showText;
	}

	/**
	 * Clears text, cursor and widths and unmasks, but keeps screen position, scroll offset and
	 * column limit.
	 */
	public void reset() {
		text.setLength(0);
		cursor = 0;
		textWidth = 0;
		cursorWidth = 0;
		showText = true;
	}

	/**
	 * Example with shown text "abc" and cursor 1: textWidth is 3 and cursorWidth is the width of
	 * "a". With the cursor at the end, cursorWidth simply equals textWidth.
	 */
	private void updateWidths() {
		textWidth = cursorWidth = showText ? CharUtils.countStringWidth(text.toString(), false) : text.length();
		if (cursor < text.length()) {
			String subText = text.subSequence(0, cursor).toString();
			cursorWidth = showText ? CharUtils.countStringWidth(text.subSequence(0, cursor).toString(), false)
					: subText.length();
		}
	}

	public int getScreenColumn() {
		return screenColumn;
	}

	public void setScreenColumn(int screenColumn) {
		this.screenColumn = screenColumn;
	}

	public int getScreenRow() {
		return screenRow;
	}

	public void setScreenRow(int screenRow) {
		this.screenRow = screenRow;
	}

	/**
	 * Masked text becomes one asterisk per char, e.g. "pw12" gives "****".
	 */
	public String getDisplayText() {
		if (text.length() > 0) {
			return showText ? text.toString() : StringUtils2.repeat('*', text.length());
		}
		return "";
	}

	public String getText() {
		return text.toString();
	}

	public void setText(String text) {
		// The cursor is kept within the new text; widths are left unchanged until the next handleKey.
		this.text = new StringBuilder(text);
		cursor = Math.min(cursor, this.text.length());
	}

	public int getCursor() {
		return cursor;
	}

	public int getScrollOffset() {
		return scrollOffset;
	}

	public void setScrollOffset(int scrollOffset) {
		this.scrollOffset = scrollOffset;
	}

	public int getColumnLimit() {
		return columnLimit;
	}

	public void setColumnLimit(int columnLimit) {
		this.columnLimit = columnLimit;
	}

	public int getTextWidth() {
		return textWidth;
	}

	public int getCursorWidth() {
		return cursorWidth;
	}

}

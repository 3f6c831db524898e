package com.zentario.desktop.filetransfer.zmodem;

import com.jediterm.terminal.util.CharUtils;

import java.nio.charset.StandardCharsets;

/**
 * The answer a user types after an audit notice (y/n, an approval code): where it starts on the
 * screen, its text, and where the held command line ended (the saved row and column).
 */
public class InputState {
	private final int row;
	private final int column;
	private final StringBuilder text = new StringBuilder();
	private int savedRow;
	private int savedColumn;
	private boolean permitMode;

	public InputState(int row, int column) {
		this.row = row;
		this.column = column;
	}

	/**
	 * Backspace removes the last character; other control keys are ignored. An approval code
	 * takes letters and digits only.
	 */
	public void feed(byte[] keys) {
		if (keys.length == 0 || keys[0] == 27) {
			return;
		}
		if (keys.length == 1 && (keys[0] == 127 || keys[0] == 8)) {
			if (text.length() > 0) {
				text.setLength(text.length() - 1);
			}
			return;
		}
		for (char ch : new String(keys, StandardCharsets.UTF_8).toCharArray()) {
			if (ch >= 32 && (!permitMode || Character.isLetterOrDigit(ch))) {
				text.append(ch);
			}
		}
	}

	public String text() {
		return text.toString();
	}

	public boolean isActive() {
		return true;
	}

	public int row() {
		return row;
	}

	public int column() {
		return column;
	}

	/** Cells from the start of the answer to the cursor, which stays at its end. */
	public int offset() {
		return CharUtils.countStringWidth(text.toString(), false);
	}

	public int endRow() {
		return savedRow;
	}

	public int endColumn() {
		return savedColumn;
	}

	public void setSavedRow(int savedRow) {
		this.savedRow = savedRow;
	}

	public void setSavedColumn(int savedColumn) {
		this.savedColumn = savedColumn;
	}

	public void setPermitMode(boolean permitMode) {
		this.permitMode = permitMode;
	}
}

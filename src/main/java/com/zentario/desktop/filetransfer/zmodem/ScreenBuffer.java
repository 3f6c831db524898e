package com.zentario.desktop.filetransfer.zmodem;

import com.zentario.desktop.command.FullBufferCommand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Text model of a terminal screen: rows of character cells with a foreground and a background
 * palette index. Rows are numbered absolutely; the screen shows rows firstRow() .. firstRow() +
 * rows - 1, and the put/fill/scroll methods take rows relative to it. A wide (CJK) character takes
 * two cells; the second holds '\0'.
 */
public class ScreenBuffer {
	private static final char WIDE_TAIL = '\0';

	private final List<char[]> chars = new ArrayList<>();
	private final List<byte[]> fgs = new ArrayList<>();
	private final List<byte[]> bgs = new ArrayList<>();
	private int rows;
	private int cols;
	private int offset;
	private int background;
	private boolean pending;
	private boolean autoFlush;

	/**
	 * backgroundRgb is the colour of empty cells (kept for callers); content is dropped unless
	 * keepContent.
	 */
	public synchronized void resize(int backgroundRgb, int rows, int cols, boolean keepContent) {
		this.rows = rows;
		this.cols = cols;
		if (!keepContent) {
			clearLines();
		}
		for (int i = 0; i < chars.size(); i++) {
			chars.set(i, Arrays.copyOf(chars.get(i), cols));
			fgs.set(i, Arrays.copyOf(fgs.get(i), cols));
			bgs.set(i, Arrays.copyOf(bgs.get(i), cols));
		}
		changed();
	}

	/**
	 * A full buffer starts here: its rows begin at the absolute row offset, and it shows rows rows.
	 */
	public synchronized void applyHeader(int offset, int rows) {
		this.offset = Math.max(offset, 0);
		if (rows > 0) {
			this.rows = rows;
		}
		changed();
	}

	public synchronized void fill(int top, int left, int rows, int cols, int bg) {
		for (int r = top; r < top + rows; r++) {
			for (int c = left; c < left + cols; c++) {
				set(offset + r, c, ' ', 7, bg);
			}
		}
		changed();
	}

	/**
	 * Moves a block of cells; the cells it leaves take the background of index 0.
	 */
	public synchronized void scroll(int top, int left, int rows, int cols, int newTop, int newLeft) {
		char[][] ch = new char[rows][cols];
		byte[][] fg = new byte[rows][cols];
		byte[][] bg = new byte[rows][cols];
		for (int r = 0; r < rows; r++) {
			char[] line = line(offset + top + r);
			for (int c = 0; c < cols && left + c < this.cols; c++) {
				ch[r][c] = line[left + c];
				fg[r][c] = fgs.get(offset + top + r)[left + c];
				bg[r][c] = bgs.get(offset + top + r)[left + c];
				set(offset + top + r, left + c, ' ', 7, 0);
			}
		}
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				set(offset + newTop + r, newLeft + c, ch[r][c], fg[r][c], bg[r][c]);
			}
		}
		changed();
	}

	public void putText(int row, int col, String text, int fg, int bg) {
		appendText(offset + row, col, text, fg, bg);
	}

	public void putOverwrite(int row, int col, String text, int fg, int bg) {
		appendOverwrite(offset + row, col, text, fg, bg);
	}

	/**
	 * Writes one cell per character at an absolute row.
	 */
	public synchronized void appendText(int absRow, int col, String text, int fg, int bg) {
		for (int i = 0; i < text.length(); i++) {
			set(absRow, col + i, text.charAt(i), fg, bg);
		}
		changed();
	}

	/**
	 * Writes at an absolute row where wide characters take two cells.
	 */
	public synchronized void appendOverwrite(int absRow, int col, String text, int fg, int bg) {
		int c = col;
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			set(absRow, c++, ch, fg, bg);
			if (isWide(ch)) {
				set(absRow, c++, WIDE_TAIL, fg, bg);
			}
		}
		changed();
	}

	/**
	 * The visible screen as a full buffer: one entry per run of cells with the same colours.
	 */
	public synchronized FullBufferCommand getSnapshot() {
		FullBufferCommand cmd = new FullBufferCommand(rows, offset, 0, 0, 0);
		for (int r = 0; r < rows; r++) {
			char[] line = line(offset + r);
			byte[] fg = fgs.get(offset + r);
			byte[] bg = bgs.get(offset + r);
			int start = 0;
			while (start < cols) {
				int end = start;
				StringBuilder sb = new StringBuilder();
				while (end < cols && fg[end] == fg[start] && bg[end] == bg[start]) {
					if (line[end] != WIDE_TAIL) {
						sb.append(line[end] == 0 ? ' ' : line[end]);
					}
					end++;
				}
				String text = sb.toString();
				if (bg[start] != 0 || !text.trim().isEmpty()) {
					cmd.writeEntry(r, start, end - start, fg[start], bg[start], text);
				}
				start = end;
			}
		}
		pending = false;
		return cmd;
	}

	public FullBufferCommand getBuffer() {
		return getSnapshot();
	}

	/**
	 * Clears every cell.
	 */
	public synchronized void flush() {
		clearLines();
		changed();
	}

	public synchronized boolean hasPendingChanges() {
		return pending;
	}

	/**
	 * With auto flush, changes count as taken at once and never stay pending.
	 */
	public synchronized void setAutoFlush(boolean autoFlush) {
		this.autoFlush = autoFlush;
		if (autoFlush) {
			pending = false;
		}
	}

	public synchronized int firstRow() {
		return offset;
	}

	public synchronized char[] lineChars(int absRow) {
		return line(absRow).clone();
	}

	public synchronized String lineText(int absRow) {
		StringBuilder sb = new StringBuilder();
		for (char ch : line(absRow)) {
			if (ch != WIDE_TAIL) {
				sb.append(ch);
			}
		}
		return sb.toString().replaceAll("\\s+$", "");
	}

	public synchronized String lastLine() {
		return lineText(offset + Math.max(rows - 1, 0));
	}

	private void changed() {
		pending = !autoFlush;
	}

	private void clearLines() {
		chars.clear();
		fgs.clear();
		bgs.clear();
	}

	private char[] line(int absRow) {
		while (chars.size() <= absRow) {
			char[] blank = new char[cols];
			Arrays.fill(blank, ' ');
			chars.add(blank);
			byte[] fg = new byte[cols];
			Arrays.fill(fg, (byte) 7);
			fgs.add(fg);
			bgs.add(new byte[cols]);
		}
		return chars.get(absRow);
	}

	private void set(int absRow, int col, char ch, int fg, int bg) {
		if (absRow < 0 || col < 0 || col >= cols) {
			return;
		}
		line(absRow)[col] = ch;
		fgs.get(absRow)[col] = (byte) fg;
		bgs.get(absRow)[col] = (byte) bg;
	}

	private static boolean isWide(char ch) {
		Character.UnicodeBlock b = Character.UnicodeBlock.of(ch);
		return b == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || b == Character.UnicodeBlock.HANGUL_SYLLABLES
				|| b == Character.UnicodeBlock.HIRAGANA || b == Character.UnicodeBlock.KATAKANA
				|| b == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| b == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}
}

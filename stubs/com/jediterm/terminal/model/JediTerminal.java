/*
 * Keeps a grid of character cells, each with a 16-colour foreground and background byte, and moves
 * a cursor over it as processChar steps a small state machine through text, control characters and
 * ESC, CSI, OSC and charset sequences. Each edit marks its row dirty, and flush walks the dirty
 * rows, writing each colour run into the ScreenBuffer at offset plus row and sending it to the
 * connector. Each public method that changes cells or the cursor calls flush before it returns.
 * Whole-screen scrolls outside the alternate screen raise offset, so older rows stay in the
 * ScreenBuffer above the visible ones.
 */
package com.jediterm.terminal.model;

import com.jediterm.terminal.Terminal;
import com.jediterm.terminal.TerminalColor;
import com.jediterm.terminal.TextStyle;
import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.emulator.charset.CharacterSet;
import com.jediterm.terminal.emulator.charset.GraphicSet;
import com.jediterm.terminal.util.CharUtils;
import com.zentario.desktop.command.CursorCommand;
import com.zentario.desktop.command.FullBufferCommand;
import com.zentario.desktop.command.ScrollCommand;
import com.zentario.desktop.command.StringCommand;
import com.zentario.desktop.filetransfer.zmodem.ScreenBuffer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the terminal emulator library's terminal model (not served by any registry),
 * written from the project's callers: a VT100/xterm screen of character cells with 16-colour
 * attributes, driven by the text and escape sequences a shell prints. Every change is handed on
 * to the connector as drawing commands (one StringCommand per colour run of a changed row, a
 * ScrollCommand when the whole screen scrolls, a CursorCommand when the cursor moves), and is
 * mirrored into a ScreenBuffer that keeps the scrolled-off rows for the command auditor.
 */
public class JediTerminal implements Terminal {
	private static final char WIDE_TAIL = '\0';
	private static final int HISTORY_LIMIT = 5000;
	private static final int[] PALETTE = { 0x000000, 0xEE2929, 0x8AE234, 0xECE94E, 0x739ECE, 0xAD7EA8,
			0x34E2E2, 0xEEEEEE, 0x111111, 0xFF3A3A, 0x9BF345, 0xFDFA5F, 0x84AFDF, 0xBE8FB9, 0x45F3F3, 0xFFFFFF };

	private static final int GROUND = 0, ESC = 1, CSI = 2, OSC = 3, OSC_ESC = 4, CHARSET = 5, ESC_SKIP = 6;

	private final ScreenBuffer screen = new ScreenBuffer();
	private final StyleState styleState = new StyleState();
	private final GraphicSet[] graphicSets = { new GraphicSet(0), new GraphicSet(1) };
	private final CmdAuditor auditor;
	private TtyConnector connector;

	private int rows;
	private int cols;
	private char[][] chars;
	private byte[][] fgs;
	private byte[][] bgs;
	private boolean[] dirty;
	private int offset;

	private int x;
	private int y;
	private boolean wrapPending;
	private int scrollTop;
	private int scrollBottom;
	private int savedX, savedY;
	private TextStyle savedStyle;
	private int fg = 7, bg = 0;
	private int gl = 0;

	private boolean applicationMode;
	private boolean cursorVisible = true;
	private boolean autoWrap = true;
	private boolean altScreen;
	private Object[] mainScreen;
	private volatile boolean userLogout;
	private int sentX = -1, sentY = -1;

	private int state = GROUND;
	private final StringBuilder params = new StringBuilder();
	private int charsetSlot;

	public JediTerminal(int columns, int lines) {
		auditor = new CmdAuditor(this, screen);
		allocate(lines, columns);
		screen.resize(0xff000000, lines, columns, false);
		screen.applyHeader(0, lines);
	}

	public void setConnector(TtyConnector connector) {
		this.connector = connector;
		auditor.setConnector(connector);
	}

	public CmdAuditor getCmdAuditor() {
		return auditor;
	}

	public boolean isApplicationMode() {
		return applicationMode;
	}

	public boolean isCursorVisible() {
		return cursorVisible;
	}

	public boolean isUserLogout() {
		return userLogout;
	}

	void setUserLogout(boolean userLogout) {
		this.userLogout = userLogout;
	}

	public synchronized int getRows() {
		return rows;
	}

	public synchronized int getColumns() {
		return cols;
	}

	/**
	 * Runs the shell's output through the emulator and sends the resulting drawing commands.
	 */
	public synchronized void process(char[] buf, int off, int len) {
		for (int i = off; i < off + len; i++) {
			processChar(buf[i]);
		}
		flush();
	}

	public synchronized void resize(int newRows, int newCols) {
		if (newRows <= 0 || newCols <= 0 || (newRows == rows && newCols == cols)) {
			return;
		}
		char[][] oc = chars;
		byte[][] of = fgs, ob = bgs;
		int oldRows = rows, oldCols = cols;
		// Rows drop off the top when the cursor would fall below the new height.
		int shift = Math.max(0, y - newRows + 1);
		allocate(newRows, newCols);
		for (int r = 0; r < newRows && r + shift < oldRows; r++) {
			System.arraycopy(oc[r + shift], 0, chars[r], 0, Math.min(oldCols, newCols));
			System.arraycopy(of[r + shift], 0, fgs[r], 0, Math.min(oldCols, newCols));
			System.arraycopy(ob[r + shift], 0, bgs[r], 0, Math.min(oldCols, newCols));
		}
		y -= shift;
		offset += shift;
		x = Math.min(x, newCols - 1);
		wrapPending = false;
		screen.resize(0xff000000, newRows, newCols, true);
		screen.applyHeader(offset, newRows);
		flush();
		if (connector != null) {
			// The pixel size assumes a fixed 8 by 16 cell in this stub, whereas JediTerm's panel
			// measures the cell from its font.
			connector.resize(new Dimension(newCols, newRows), new Dimension(newCols * 8, newRows * 16));
		}
	}

	/**
	 * The visible screen as one full-buffer command.
	 */
	public synchronized FullBufferCommand encodeFullBuff() {
		flush();
		return screen.getSnapshot();
	}

	public synchronized CursorCommand getCursorCmd() {
		return new CursorCommand(y, x, 1, 1);
	}

	public synchronized BufferedImage loadImage() throws IOException {
		int cw = 8, ch = 16;
		BufferedImage image = new BufferedImage(cols * cw, rows * ch, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 13));
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				g.setColor(new Color(PALETTE[bgs[r][c] & 15]));
				g.fillRect(c * cw, r * ch, cw, ch);
				if (chars[r][c] != ' ' && chars[r][c] != WIDE_TAIL) {
					g.setColor(new Color(PALETTE[fgs[r][c] & 15]));
					g.drawString(String.valueOf(chars[r][c]), c * cw, r * ch + ch - 4);
				}
			}
		}
		g.dispose();
		return image;
	}

	/**
	 * The bytes a key sends, or null when the key's character is to be sent as it is.
	 * Modifiers: Shift 1, Ctrl 2, Alt 8.
	 */
	public byte[] getCode(int keyCode, int modifiers) {
		String code = null;
		int mod = 1 + ((modifiers & 1) != 0 ? 1 : 0) + ((modifiers & 8) != 0 ? 2 : 0) + ((modifiers & 2) != 0 ? 4 : 0);
		String cursor = "ABCDHF";
		int idx = -1;
		switch (keyCode) {
		case 38: idx = 0; break;
		case 40: idx = 1; break;
		case 39: idx = 2; break;
		case 37: idx = 3; break;
		case 36: idx = 4; break;
		case 35: idx = 5; break;
		case 10: code = "\r"; break;
		case 33: code = "\033[5~"; break;
		case 34: code = "\033[6~"; break;
		case 155: code = "\033[2~"; break;
		case 127: code = "\033[3~"; break;
		case 112: code = "\033OP"; break;
		case 113: code = "\033OQ"; break;
		case 114: code = "\033OR"; break;
		case 115: code = "\033OS"; break;
		case 116: code = "\033[15~"; break;
		case 117: code = "\033[17~"; break;
		case 118: code = "\033[18~"; break;
		case 119: code = "\033[19~"; break;
		case 120: code = "\033[20~"; break;
		case 121: code = "\033[21~"; break;
		case 122: code = "\033[23~"; break;
		case 123: code = "\033[24~"; break;
		default: break;
		}
		if (idx >= 0) {
			char k = cursor.charAt(idx);
			if (mod > 1) {
				code = "\033[1;" + mod + k;
			} else {
				code = (applicationMode ? "\033O" : "\033[") + k;
			}
		}
		return code == null ? null : code.getBytes(StandardCharsets.US_ASCII);
	}

	// ---- Terminal: calls from outside the output stream (the command auditor) ----

	@Override
	public synchronized boolean nextLine() {
		x = 0;
		wrapPending = false;
		boolean scrolled = lineFeed();
		flush();
		return scrolled;
	}

	@Override
	public StyleState getStyleState() {
		return styleState;
	}

	@Override
	public synchronized void characterAttributes(TextStyle style) {
		styleState.setCurrent(style);
		applyStyle();
	}

	@Override
	public synchronized void writeCharacters(String text) {
		for (int i = 0; i < text.length(); i++) {
			print(text.charAt(i));
		}
		flush();
	}

	@Override
	public synchronized void cursorPosition(int col, int row) {
		moveTo(col - 1, row - 1);
		flush();
	}

	@Override
	public synchronized void eraseInLine(int mode) {
		eraseLine(mode);
		flush();
	}

	@Override
	public synchronized void cursorForward(int count) {
		moveTo(x + count, y);
		flush();
	}

	@Override
	public synchronized void cursorDown(int count) {
		moveTo(x, y + count);
		flush();
	}

	@Override
	public synchronized int getCursorX() {
		return x;
	}

	@Override
	public synchronized int getCursorY() {
		return y + 1;
	}

	// ---- the emulator ----

	private void processChar(char c) {
		switch (state) {
		case ESC:
			escape(c);
			return;
		case CSI:
			if (c == 27) {
				state = ESC;
			} else if (c < 32) {
				control(c);
			} else if (c >= 0x40 && c <= 0x7e) {
				state = GROUND;
				csi(c);
			} else {
				params.append(c);
			}
			return;
		// OSC, DCS, APC and PM strings are skipped up to BEL or ESC \ in this stub, unlike
		// JediTerm, which acts on some OSC strings, such as setting the window title.
		case OSC:
			if (c == 7) {
				state = GROUND;
			} else if (c == 27) {
				state = OSC_ESC;
			}
			return;
		case OSC_ESC:
			state = c == '\\' ? GROUND : OSC;
			return;
		case CHARSET:
			graphicSets[charsetSlot].setDesignation(CharacterSet.valueOf(c));
			state = GROUND;
			return;
		case ESC_SKIP:
			state = GROUND;
			return;
		default:
			if (c == 27) {
				state = ESC;
			} else if (c < 32) {
				control(c);
			} else if (c != 127) {
				print((char) graphicSets[gl].map(c, c));
			}
		}
	}

	private void control(char c) {
		switch (c) {
		case 8:
			moveTo(x - 1, y);
			break;
		case 9:
			moveTo(Math.min(cols - 1, (x / 8 + 1) * 8), y);
			break;
		case 10:
		case 11:
		case 12:
			wrapPending = false;
			lineFeed();
			break;
		case 13:
			x = 0;
			wrapPending = false;
			break;
		case 14:
			gl = 1;
			break;
		case 15:
			gl = 0;
			break;
		default:
			break;
		}
	}

	private void escape(char c) {
		state = GROUND;
		switch (c) {
		case '[':
			params.setLength(0);
			state = CSI;
			break;
		case ']':
		case 'P':
		case '_':
		case '^':
			state = OSC;
			break;
		case '(':
		case ')':
			charsetSlot = c == '(' ? 0 : 1;
			state = CHARSET;
			break;
		case '#':
		case '%':
			state = ESC_SKIP;
			break;
		case '7':
			saveCursor();
			break;
		case '8':
			restoreCursor();
			break;
		case 'D':
			lineFeed();
			break;
		case 'E':
			x = 0;
			lineFeed();
			break;
		case 'M':
			if (y == scrollTop) {
				scrollDown(scrollTop, 1);
			} else {
				moveTo(x, y - 1);
			}
			break;
		case 'c':
			reset();
			break;
		default:
			break;
		}
	}

	private void csi(char fin) {
		String p = params.toString();
		boolean priv = p.startsWith("?");
		boolean secondary = p.startsWith(">");
		String[] parts = p.replaceAll("[^0-9;:]", "").split("[;:]", -1);
		int[] a = new int[Math.max(parts.length, 1)];
		for (int i = 0; i < parts.length; i++) {
			try {
				a[i] = parts[i].isEmpty() ? 0 : Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				a[i] = 0;
			}
		}
		int n = Math.max(a[0], 1);
		switch (fin) {
		case 'A': moveTo(x, Math.max(y - n, y >= scrollTop ? scrollTop : 0)); break;
		case 'B': moveTo(x, Math.min(y + n, y <= scrollBottom ? scrollBottom : rows - 1)); break;
		case 'C': case 'a': moveTo(x + n, y); break;
		case 'D': moveTo(x - n, y); break;
		case 'E': moveTo(0, y + n); break;
		case 'F': moveTo(0, y - n); break;
		case 'G': case '`': moveTo(n - 1, y); break;
		case 'd': moveTo(x, n - 1); break;
		case 'H': case 'f': moveTo(Math.max(arg(a, 1), 1) - 1, n - 1); break;
		case 'J': eraseDisplay(a[0]); break;
		case 'K': eraseLine(a[0]); break;
		case 'L': if (y >= scrollTop && y <= scrollBottom) scrollDown(y, n); break;
		case 'M': if (y >= scrollTop && y <= scrollBottom) scrollUp(y, n); break;
		case 'S': scrollUp(scrollTop, n); break;
		case 'T': if (!secondary) scrollDown(scrollTop, n); break;
		case 'P': deleteChars(n); break;
		case '@': insertChars(n); break;
		case 'X': clearCells(y, x, Math.min(cols, x + n)); break;
		case 'm': if (!secondary) sgr(a); break;
		case 'r':
			int top = Math.max(a[0], 1) - 1;
			int bottom = arg(a, 1) <= 0 ? rows - 1 : Math.min(arg(a, 1), rows) - 1;
			if (top < bottom) {
				scrollTop = top;
				scrollBottom = bottom;
				moveTo(0, 0);
			}
			break;
		case 's': saveCursor(); break;
		case 'u': restoreCursor(); break;
		case 'h': case 'l':
			if (priv) {
				for (int m : a) {
					privateMode(m, fin == 'h');
				}
			}
			break;
		case 'n':
			if (a[0] == 6) {
				reply("\033[" + (y + 1) + ";" + (x + 1) + "R");
			} else if (a[0] == 5) {
				reply("\033[0n");
			}
			break;
		case 'c':
			reply(secondary ? "\033[>0;95;0c" : "\033[?1;2c");
			break;
		default:
			break;
		}
	}

	private static int arg(int[] a, int i) {
		return i < a.length ? a[i] : 0;
	}

	private void privateMode(int mode, boolean on) {
		switch (mode) {
		case 1:
			applicationMode = on;
			break;
		case 7:
			autoWrap = on;
			break;
		case 25:
			cursorVisible = on;
			break;
		case 47:
		case 1047:
		case 1049:
			if (on && !altScreen) {
				if (mode == 1049) {
					saveCursor();
				}
				mainScreen = new Object[] { copy(chars), copy(fgs), copy(bgs) };
				altScreen = true;
				clearCells(0, rows);
			} else if (!on && altScreen) {
				altScreen = false;
				char[][] mc = (char[][]) mainScreen[0];
				byte[][] mf = (byte[][]) mainScreen[1], mb = (byte[][]) mainScreen[2];
				for (int r = 0; r < rows && r < mc.length; r++) {
					System.arraycopy(mc[r], 0, chars[r], 0, Math.min(cols, mc[r].length));
					System.arraycopy(mf[r], 0, fgs[r], 0, Math.min(cols, mf[r].length));
					System.arraycopy(mb[r], 0, bgs[r], 0, Math.min(cols, mb[r].length));
				}
				Arrays.fill(dirty, true);
				if (mode == 1049) {
					restoreCursor();
				}
			}
			break;
		// Other private modes, such as mouse reporting (1000) and bracketed paste (2004), are
		// ignored in this stub, unlike JediTerm, which tracks them.
		default:
			break;
		}
	}

	private void sgr(int[] a) {
		TextStyle s = styleState.getCurrent();
		TerminalColor f = s.getForeground(), b = s.getBackground();
		boolean bold = s.isBold(), inverse = s.isInverse();
		for (int i = 0; i < a.length; i++) {
			int v = a[i];
			// SGR codes not listed in this chain, such as 3 (italic) and 4 (underline), are
			// ignored in this stub, unlike JediTerm, which keeps them in the text style.
			if (v == 0) {
				f = null;
				b = null;
				bold = false;
				inverse = false;
			} else if (v == 1) {
				bold = true;
			} else if (v == 22) {
				bold = false;
			} else if (v == 7) {
				inverse = true;
			} else if (v == 27) {
				inverse = false;
			} else if (v >= 30 && v <= 37) {
				f = TerminalColor.index(v - 30);
			} else if (v == 39) {
				f = null;
			} else if (v >= 40 && v <= 47) {
				b = TerminalColor.index(v - 40);
			} else if (v == 49) {
				b = null;
			} else if (v >= 90 && v <= 97) {
				f = TerminalColor.index(v - 90 + 8);
			} else if (v >= 100 && v <= 107) {
				b = TerminalColor.index(v - 100 + 8);
			} else if ((v == 38 || v == 48) && i + 1 < a.length) {
				TerminalColor c = null;
				if (a[i + 1] == 5 && i + 2 < a.length) {
					c = TerminalColor.index(a[i + 2] < 16 ? a[i + 2] : 7);
					i += 2;
				} else if (a[i + 1] == 2) {
					i += 4;
				}
				if (c != null) {
					if (v == 38) {
						f = c;
					} else {
						b = c;
					}
				}
			}
		}
		styleState.setCurrent(new TextStyle(f, b, bold, inverse));
		applyStyle();
	}

	private void applyStyle() {
		TextStyle s = styleState.getCurrent();
		int f = s.getForeground() == null ? 7 : s.getForeground().getIndex() & 15;
		int b = s.getBackground() == null ? 0 : s.getBackground().getIndex() & 15;
		if (s.isBold() && f < 8) {
			f += 8;
		}
		if (s.isInverse()) {
			int t = f;
			f = b;
			b = t;
		}
		fg = f;
		bg = b;
	}

	private void print(char c) {
		int w = CharUtils.isDoubleWidthCharacter(c, false) ? 2 : 1;
		if (wrapPending || x + w > cols) {
			if (autoWrap) {
				x = 0;
				lineFeed();
			} else {
				x = cols - w;
			}
			wrapPending = false;
		}
		set(y, x, c);
		if (w == 2) {
			set(y, x + 1, WIDE_TAIL);
		}
		x += w;
		if (x >= cols) {
			x = cols - 1;
			wrapPending = true;
		}
	}

	private void set(int r, int c, char ch) {
		if (c < 0 || c >= cols) {
			return;
		}
		chars[r][c] = ch;
		fgs[r][c] = (byte) fg;
		bgs[r][c] = (byte) bg;
		dirty[r] = true;
	}

	private void moveTo(int col, int row) {
		x = Math.max(0, Math.min(cols - 1, col));
		y = Math.max(0, Math.min(rows - 1, row));
		wrapPending = false;
	}

	/**
	 * Moves the cursor one row down, scrolling the region when it is on the region's last row.
	 * True when the screen scrolled.
	 */
	private boolean lineFeed() {
		if (y == scrollBottom) {
			scrollUp(scrollTop, 1);
			return true;
		}
		if (y < rows - 1) {
			y++;
		}
		return false;
	}

	private void scrollUp(int top, int n) {
		int bottom = scrollBottom;
		n = Math.min(n, bottom - top + 1);
		if (top == 0 && bottom == rows - 1 && !altScreen) {
			// The whole screen moves up: the rows above go to the history of the screen buffer.
			flush();
			if (connector != null && n < rows) {
				connector.fireNewCommand(new ScrollCommand(n, 0, rows - n, cols, 0, 0, 0, 0));
			}
			shift(top, bottom, n);
			offset += n;
			// Past the limit this stub clears the whole buffer and restarts at offset 0, unlike
			// JediTerm, whose history drops only its oldest lines.
			if (offset > HISTORY_LIMIT) {
				offset = 0;
				screen.resize(0xff000000, rows, cols, false);
				Arrays.fill(dirty, true);
			}
			screen.applyHeader(offset, rows);
			for (int r = bottom - n + 1; r <= bottom; r++) {
				dirty[r] = true;
			}
		} else {
			shift(top, bottom, n);
			for (int r = top; r <= bottom; r++) {
				dirty[r] = true;
			}
		}
	}

	private void scrollDown(int top, int n) {
		int bottom = scrollBottom;
		n = Math.min(n, bottom - top + 1);
		for (int r = bottom; r >= top + n; r--) {
			chars[r] = chars[r - n];
			fgs[r] = fgs[r - n];
			bgs[r] = bgs[r - n];
		}
		for (int r = top; r < top + n; r++) {
			blankRow(r);
		}
		for (int r = top; r <= bottom; r++) {
			dirty[r] = true;
		}
	}

	private void shift(int top, int bottom, int n) {
		for (int r = top; r <= bottom - n; r++) {
			chars[r] = chars[r + n];
			fgs[r] = fgs[r + n];
			bgs[r] = bgs[r + n];
		}
		for (int r = bottom - n + 1; r <= bottom; r++) {
			blankRow(r);
		}
	}

	private void blankRow(int r) {
		chars[r] = new char[cols];
		Arrays.fill(chars[r], ' ');
		fgs[r] = new byte[cols];
		Arrays.fill(fgs[r], (byte) 7);
		bgs[r] = new byte[cols];
		Arrays.fill(bgs[r], (byte) bg);
		dirty[r] = true;
	}

	private void eraseDisplay(int mode) {
		if (mode == 0) {
			eraseLine(0);
			clearCells(y + 1, rows);
		} else if (mode == 1) {
			clearCells(0, y);
			eraseLine(1);
		} else {
			clearCells(0, rows);
		}
	}

	private void eraseLine(int mode) {
		if (mode == 0) {
			clearCells(y, x, cols);
		} else if (mode == 1) {
			clearCells(y, 0, x + 1);
		} else {
			clearCells(y, 0, cols);
		}
	}

	private void clearCells(int fromRow, int toRow) {
		for (int r = fromRow; r < toRow; r++) {
			clearCells(r, 0, cols);
		}
	}

	private void clearCells(int r, int from, int to) {
		int f = fg;
		fg = 7;
		for (int c = Math.max(from, 0); c < Math.min(to, cols); c++) {
			set(r, c, ' ');
		}
		fg = f;
	}

	private void deleteChars(int n) {
		n = Math.min(n, cols - x);
		System.arraycopy(chars[y], x + n, chars[y], x, cols - x - n);
		System.arraycopy(fgs[y], x + n, fgs[y], x, cols - x - n);
		System.arraycopy(bgs[y], x + n, bgs[y], x, cols - x - n);
		clearCells(y, cols - n, cols);
		dirty[y] = true;
	}

	private void insertChars(int n) {
		n = Math.min(n, cols - x);
		System.arraycopy(chars[y], x, chars[y], x + n, cols - x - n);
		System.arraycopy(fgs[y], x, fgs[y], x + n, cols - x - n);
		System.arraycopy(bgs[y], x, bgs[y], x + n, cols - x - n);
		clearCells(y, x, x + n);
		dirty[y] = true;
	}

	private void saveCursor() {
		savedX = x;
		savedY = y;
		savedStyle = styleState.getCurrent();
	}

	private void restoreCursor() {
		moveTo(savedX, savedY);
		if (savedStyle != null) {
			styleState.setCurrent(savedStyle);
			applyStyle();
		}
	}

	private void reset() {
		styleState.setCurrent(new TextStyle(null, null));
		applyStyle();
		scrollTop = 0;
		scrollBottom = rows - 1;
		applicationMode = false;
		autoWrap = true;
		cursorVisible = true;
		clearCells(0, rows);
		moveTo(0, 0);
	}

	private void reply(String text) {
		try {
			if (connector != null) {
				connector.write(text.getBytes(StandardCharsets.US_ASCII));
			}
		} catch (IOException e) {
			// the shell is gone; nothing to answer
		}
	}

	private void allocate(int newRows, int newCols) {
		rows = newRows;
		cols = newCols;
		chars = new char[rows][];
		fgs = new byte[rows][];
		bgs = new byte[rows][];
		dirty = new boolean[rows];
		int b = bg;
		bg = 0;
		for (int r = 0; r < rows; r++) {
			blankRow(r);
		}
		bg = b;
		scrollTop = 0;
		scrollBottom = rows - 1;
	}

	private static char[][] copy(char[][] src) {
		char[][] d = new char[src.length][];
		for (int i = 0; i < src.length; i++) {
			d[i] = src[i].clone();
		}
		return d;
	}

	private static byte[][] copy(byte[][] src) {
		byte[][] d = new byte[src.length][];
		for (int i = 0; i < src.length; i++) {
			d[i] = src[i].clone();
		}
		return d;
	}

	/**
	 * Sends the changed rows, one StringCommand per run of cells with the same colours, copies
	 * them into the screen buffer, and sends the cursor when it moved.
	 */
	private void flush() {
		for (int r = 0; r < rows; r++) {
			if (!dirty[r]) {
				continue;
			}
			dirty[r] = false;
			int start = 0;
			while (start < cols) {
				int end = start;
				StringBuilder text = new StringBuilder();
				while (end < cols && fgs[r][end] == fgs[r][start] && bgs[r][end] == bgs[r][start]) {
					if (chars[r][end] != WIDE_TAIL) {
						text.append(chars[r][end]);
					}
					end++;
				}
				screen.appendText(offset + r, start, new String(chars[r], start, end - start), fgs[r][start], bgs[r][start]);
				if (connector != null) {
					connector.fireNewCommand(new StringCommand(r, start, end - start, fgs[r][start], bgs[r][start], text.toString()));
				}
				start = end;
			}
		}
		if ((x != sentX || y != sentY) && connector != null) {
			sentX = x;
			sentY = y;
			connector.fireNewCommand(new CursorCommand(y, x, 1, 1));
		}
	}
}

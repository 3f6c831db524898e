package com.zentario.desktop.ssh;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.login.ui.TerminalProvider;
import com.zentario.desktop.util.StringUtils2;
import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.TextColor;
import com.googlecode.lanterna.input.BasicCharacterPattern;
import com.googlecode.lanterna.input.CharacterPattern;
import com.googlecode.lanterna.input.KeyDecodingProfile;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;
import com.googlecode.lanterna.terminal.ansi.ANSITerminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * ANSI terminal whose size is set by resize() instead of being queried from the stream. It reports
 * 100 columns by 30 rows until then.
 */
public class CloudTerminal extends ANSITerminal implements TerminalProvider {

	private boolean autoFlush = true;
	private int columns = 100;
	private int rows = 30;

	/**
	 * 构造函数
	 * 
	 * @param inputStream
	 * @param outputStream
	 * @param charset
	 * @throws IOException
	 */
	public CloudTerminal(InputStream inputStream, OutputStream outputStream, Charset charset) throws IOException {
		super(inputStream, outputStream, charset);
		// Added on top of the default profile, so a lone '\r' decodes as an Enter keystroke.
		getInputDecoder().addProfile(new EnterKeyProfile());
	}

	@Override
	protected KeyDecodingProfile getDefaultKeyDecodingProfile() {
		// Key decoding starts from TerminalKeyProfile rather than the library default.
		// EnterKeyProfile is layered on in the constructor.
		return new TerminalKeyProfile();
	}

	/**
	 * 缺省的字符集
	 */
	@Override
	public Charset getCharset() {
		return super.getCharset();
	}

	/**
	 * 输出字节到界面
	 * 
	 * @param data
	 * @throws IOException
	 */
	public void writeToTerminal(byte... data) throws IOException {
		super.writeToTerminal(data);
	}

	/**
	 * 输出文本信息到界面
	 * 
	 * @param data
	 * @throws IOException
	 */
	public void writeText(String data) throws IOException {
		// An empty string writes and flushes nothing. A null string throws NullPointerException.
		if (data.length() > 0) {
			writeToTerminal(data.getBytes(getCharset()));
			if (autoFlush) {
				flush();
			}
		}
	}

	/**
	 * 输出一行文本并换行
	 * 
	 * @param data
	 * @throws IOException
	 */
	public void writeLine(String data) throws IOException {
		if (!StringUtils2.isEmpty(data)) {
			writeToTerminal(data.getBytes(getCharset()));
		}
		// CR then LF returns to column 0 before moving down. These bytes are sent even when data
		// is empty, which gives a blank line.
		writeToTerminal((byte) 13);
		writeToTerminal((byte) 10);
		if (autoFlush) {
			flush();
		}
	}

	/**
	 * 清除当前行内容
	 * 
	 * @param n 清除模式
	 * @throws IOException
	 */
	public void clearLine(int n) throws IOException {
		// \033[0K 光标之后内容 \033[1K 光标之前内容 \033[2K 整行
		writeToTerminal(("\033[" + n + "K").getBytes());
		if (autoFlush) {
			flush();
		}
	}

	/**
	 * 从光标处擦除字符
	 * 
	 * @param n 擦除的字符数
	 * @throws IOException
	 */
	public void eraseChars(int n) throws IOException {
		// ECH erases n characters starting at the cursor and does not move the cursor.
		writeToTerminal(("\033[" + n + "X").getBytes());
		if (autoFlush) {
			flush();
		}
	}

	/**
	 * 光标上移
	 * 
	 * @param n
	 * @throws IOException
	 */
	public void moveUp(int n) throws IOException {
		// n goes into the sequence unchanged, e.g. moveUp(3) sends ESC [ 3 A.
		writeToTerminal(("\033[" + n + "A").getBytes());
		if (autoFlush) {
			flush();
		}
	}

	/**
	 * 向下移动指定行数
	 * 
	 * @param n
	 * @throws IOException
	 */
	public void moveDown(int n) throws IOException {
		writeToTerminal(("\033[" + n + "B").getBytes());
		if (autoFlush) {
			flush();
		}
	}

	/**
	 * 向右移动指定列数
	 * 
	 * @param n
	 * @throws IOException
	 */
	public void moveRight(int n) throws IOException {
		writeToTerminal(("\033[" + n + "C").getBytes());
		if (autoFlush) {
			flush();
		}
	}

	/**
	 * 向左移动指定列数
	 * 
	 * @param n
	 * @throws IOException
	 */
	public void moveLeft(int n) throws IOException {
		writeToTerminal(("\033[" + n + "D").getBytes());
		if (autoFlush) {
			flush();
		}
	}

	/**
	 * 向下新起一行
	 * 
	 * @throws IOException
	 */
	public void newLine() throws IOException {
		writeToTerminal((byte) 10);
		if (autoFlush) {
			flush();
		}
	}

	/**
	 * 回到行首
	 * 
	 * @throws IOException
	 */
	public void carriageReturn() throws IOException {
		writeToTerminal((byte) 13);
		if (autoFlush) {
			flush();
		}
	}

	/**
	 * 设置是否自动刷新
	 * 
	 * @param autoFlush
	 */
	public void setAutoFlush(boolean autoFlush) {
		this.autoFlush = autoFlush;
	}

	/**
	 * Maps codes 0..15 onto the eight ANSI colours. 8..15 fold onto the same base colour, e.g. 9
	 * gives RED and 12 gives BLUE. Anything outside 0..15 gives DEFAULT.
	 */
	public TextColor getAnsiColor(int c) {
		if (c < 0 || c >= 16) {
			return TextColor.ANSI.DEFAULT;
		}
		switch (c) {
		case 0:
		case 8:
			return TextColor.ANSI.BLACK;

		case 1:
		case 9:
			return TextColor.ANSI.RED;

		case 2:
		case 10:
			return TextColor.ANSI.GREEN;

		case 3:
		case 11:
			return TextColor.ANSI.YELLOW;

		case 4:
		case 12:
			return TextColor.ANSI.BLUE;

		case 5:
		case 13:
			return TextColor.ANSI.MAGENTA;

		case 6:
		case 14:
			return TextColor.ANSI.CYAN;

		case 7:
		case 15:
			return TextColor.ANSI.WHITE;
		}
		// Java requires a return after the switch. Every value 0..15 has already returned above.
		return TextColor.ANSI.DEFAULT;
	}

	/**
	 * 注册回车键盘事件处理
	 */
	private static class EnterKeyProfile implements KeyDecodingProfile {
		/**
		 * One static list shared by every instance. It maps only the single byte '\r' to Enter.
		 */
		private static final List<CharacterPattern> enterPatterns = new ArrayList<CharacterPattern>(
				Arrays.asList(new BasicCharacterPattern(new KeyStroke(KeyType.Enter), '\r')));

		@Override
		public Collection<CharacterPattern> getPatterns() {
			return enterPatterns;
		}
	}

	@Override
	public int getColumns() {
		return columns;
	}

	@Override
	public int getRows() {
		return rows;
	}

	/**
	 * The size set by resize(); the stream is never asked for it.
	 */
	@Override
	protected TerminalSize findTerminalSize() {
		return new TerminalSize(columns, rows);
	}

	/**
	 * Shows a session's instruction on this terminal: a message is written as a line. The
	 * session's screen itself reaches the terminal as characters, so other instructions change
	 * nothing here.
	 */
	public void applyInstruction(Command instruction) throws IOException {
		if (instruction.getType() == CommandType.MSG_CMD) {
			DataReader in = instruction.getByteDataInputStream();
			in.readShort();
			in.readByte();
			writeLine(in.readUTF());
		}
	}

	/**
	 * The fields are updated before notifying, so getColumns()/getRows() already report the new
	 * size.
	 */
	public void resize(int columns, int rows) {
		this.columns = columns;
		this.rows = rows;
		onResized(rows, columns);
	}

}

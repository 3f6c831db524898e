package com.zentario.desktop.ssh;

import com.zentario.desktop.api.sshd.md.KeyboardInteractiveInfo;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.terminal.Terminal;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks one keyboard-interactive question of the target's SSH server on the user's terminal and
 * reads the answer line; the answer is shown only when the server allows echo.
 */
public class KeyboardInteractiveDialog {
	private static final Logger log = LoggerFactory.getLogger(KeyboardInteractiveDialog.class);

	private final Terminal terminal;
	private final KeyboardInteractiveInfo info;

	public KeyboardInteractiveDialog(Terminal terminal, KeyboardInteractiveInfo info) {
		this.terminal = terminal;
		this.info = info;
	}

	/**
	 * The answer, or null when the terminal closed or Escape was pressed.
	 */
	public String prompt() {
		StringBuilder answer = new StringBuilder();
		try {
			terminal.putString(info.getPrompt());
			terminal.flush();
			while (true) {
				KeyStroke key = terminal.readInput();
				if (key == null) {
					return null;
				}
				switch (key.getKeyType()) {
				case Enter:
					terminal.putString("\r\n");
					terminal.flush();
					return answer.toString();
				case EOF:
				case Escape:
					return null;
				case Backspace:
					if (answer.length() > 0) {
						answer.setLength(answer.length() - 1);
						if (info.isEcho()) {
							terminal.putString("\b \b");
						}
					}
					break;
				case Character:
					answer.append(key.getCharacter());
					if (info.isEcho()) {
						terminal.putCharacter(key.getCharacter());
					}
					break;
				default:
					break;
				}
				terminal.flush();
			}
		} catch (IOException e) {
			log.info("keyboard-interactive prompt ended", e);
			return null;
		}
	}
}

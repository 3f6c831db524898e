package com.jediterm.terminal.ui;

import com.jediterm.terminal.TtyConnector;
import com.jediterm.terminal.model.JediTerminal;
import com.jediterm.terminal.ui.settings.DefaultSettingsProvider;
import com.zentario.desktop.command.CursorCommand;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the terminal emulator library's widget (not served by any registry), headless:
 * it owns the terminal model and runs one session, a thread that opens the connector and feeds
 * everything the shell prints into the terminal until the connector ends.
 */
public class JediTermWidget implements TerminalWidget {
	private static final Logger log = LoggerFactory.getLogger(JediTermWidget.class);

	private final JediTerminal terminal;
	private volatile Session session;

	public JediTermWidget(int columns, int lines, DefaultSettingsProvider settingsProvider) {
		terminal = new JediTerminal(columns, lines);
	}

	@Override
	public TerminalSession createTerminalSession(TtyConnector ttyConnector) {
		terminal.setConnector(ttyConnector);
		session = new Session(ttyConnector);
		return session;
	}

	@Override
	public void changeSize(int rows, int cols) {
		terminal.resize(rows, cols);
	}

	public byte[] getCode(int keyCode, int modifiers) {
		return terminal.getCode(keyCode, modifiers);
	}

	public JediTerminal getTerminal() {
		return terminal;
	}

	public CursorCommand getCursorCmd() {
		return terminal.getCursorCmd();
	}

	public int getCursorX() {
		return terminal.getCursorX();
	}

	public int getCursorY() {
		return terminal.getCursorY();
	}

	public void close() {
		if (session != null) {
			session.close();
		}
	}

	private class Session implements TerminalSession, Runnable {
		private final TtyConnector connector;
		private final AtomicBoolean closed = new AtomicBoolean(false);

		Session(TtyConnector connector) {
			this.connector = connector;
		}

		@Override
		public void start() {
			Thread t = new Thread(this, "Terminal-" + connector.getName());
			t.setDaemon(true);
			t.start();
		}

		@Override
		public void run() {
			if (!connector.init()) {
				// the connector has reported why; there is nothing to close
				closed.set(true);
				return;
			}
			try {
				char[] buf = new char[8192];
				int n;
				while (!closed.get() && (n = connector.read(buf, 0, buf.length)) >= 0) {
					try {
						terminal.process(buf, 0, n);
					} catch (RuntimeException e) {
						// an output the emulator can't follow must not end the session
						log.warn("terminal output not understood", e);
					}
				}
			} catch (IOException e) {
				log.debug("terminal input ended", e);
			} finally {
				close();
			}
		}

		@Override
		public JediTerminal getTerminal() {
			return terminal;
		}

		@Override
		public TtyConnector getTtyConnector() {
			return connector;
		}

		@Override
		public void close() {
			if (closed.compareAndSet(false, true)) {
				connector.close();
			}
		}
	}
}

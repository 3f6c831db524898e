package com.jediterm.terminal.model;

import com.jediterm.terminal.TtyConnector;
import com.zentario.desktop.api.client.ssh.ReplyPermitRequest;
import com.zentario.desktop.api.vo.AuditInfo;
import com.zentario.desktop.filetransfer.zmodem.AuditTerminalFilter;
import com.zentario.desktop.filetransfer.zmodem.ScreenBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the terminal emulator library's command auditor hook (not served by any
 * registry), under the short member names the callers use: it hands the keystrokes of a terminal
 * to the project's AuditTerminalFilter, and notes when the user typed exit or logout.
 */
public class CmdAuditor {
	private final JediTerminal terminal;
	private final AuditTerminalFilter filter;
	private final StringBuilder line = new StringBuilder();

	CmdAuditor(JediTerminal terminal, ScreenBuffer screen) {
		this.terminal = terminal;
		this.filter = new AuditTerminalFilter(terminal, screen);
	}

	void setConnector(TtyConnector connector) {
		filter.setConnector(connector);
	}

	/** The session the audited commands belong to. */
	public void a(int sessionId) {
		filter.setSessionId(sessionId);
	}

	/** The audit rules. */
	public void a(AuditInfo auditInfo) {
		filter.applyAuditInfo(auditInfo);
	}

	/** An approver's answer. */
	public void a(ReplyPermitRequest reply) {
		filter.onPermitReply(reply);
	}

	/** A keystroke; false drops it. */
	public boolean a(int keyCode, char keyChar, byte[] keys) {
		boolean pass = filter.handleInput(keyCode, keyChar, keys);
		if (pass && keys.length > 0) {
			byte k = keys[0];
			if (keyCode == 10 || k == '\n' || k == '\r') {
				String cmd = line.toString().trim();
				if ("exit".equals(cmd) || "logout".equals(cmd)) {
					terminal.setUserLogout(true);
				}
				line.setLength(0);
			} else if (k == 4 && line.length() == 0) {
				terminal.setUserLogout(true);
			} else if (k == 3) {
				line.setLength(0);
			} else if (k == 127 || k == 8) {
				if (line.length() > 0) {
					line.setLength(line.length() - 1);
				}
			} else if (k != 27 && (k >= 32 || k < 0)) {
				line.append(new String(keys, StandardCharsets.UTF_8));
			}
		}
		return pass;
	}

	/** Audit on or off. */
	public void b(boolean enabled) {
		filter.setEnabled(enabled);
	}
}

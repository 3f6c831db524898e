package com.zentario.desktop.api.event.script;

/**
 * Status of a script run, reported to the host through CloudDesktopHandler.reportShellStatus: the
 * session, the runner's status code (10 when the script has ended, 1 on an error) and its message.
 */
public class ExecuteEvent {

	private int sessionId;
	private int status;
	private String msg;

	public ExecuteEvent(int sessionId, int status, String msg) {
		this.sessionId = sessionId;
		this.status = status;
		this.msg = msg;
	}

	public int getSessionId() {
		return sessionId;
	}

	public int getStatus() {
		return status;
	}

	public String getMsg() {
		return msg;
	}
}

package com.zentario.stunnel.client;

/** Outcome of the Auth packet; exit asks the client not to try again. */
public class ClientAuthResultEvent {
	private final boolean success;
	private final String msg;
	private final boolean exit;

	public ClientAuthResultEvent(boolean success, String msg, boolean exit) {
		this.success = success;
		this.msg = msg;
		this.exit = exit;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getMsg() {
		return msg;
	}

	public boolean isExit() {
		return exit;
	}
}

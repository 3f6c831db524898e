package com.zentario.stunnel;

/** An authentication failure that may tell the client to stop retrying (exit). */
public class STunnelAuthException extends STunnelException {
	private final boolean exit;

	public STunnelAuthException(String message, boolean exit) {
		super(message);
		this.exit = exit;
	}

	public boolean isExit() {
		return exit;
	}
}

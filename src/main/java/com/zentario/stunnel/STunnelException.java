package com.zentario.stunnel;

public class STunnelException extends RuntimeException {
	public STunnelException() {
	}

	public STunnelException(String message) {
		super(message);
	}

	public STunnelException(String message, Throwable cause) {
		super(message, cause);
	}

	public STunnelException(Throwable cause) {
		super(cause);
	}

	public STunnelException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}

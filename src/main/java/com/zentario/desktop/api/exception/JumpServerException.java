package com.zentario.desktop.api.exception;

/**
 * Unchecked and outside ZentarioException. The five-argument constructor can turn off
 * suppression and stack trace capture.
 */
public class JumpServerException extends RuntimeException{

	public JumpServerException() {
		super();
	}

	public JumpServerException(String message) {
		super(message);
	}

	public JumpServerException(String message, Throwable cause) {
		super(message, cause);
	}

	public JumpServerException(Throwable cause) {
		super(cause);
	}

	public JumpServerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}

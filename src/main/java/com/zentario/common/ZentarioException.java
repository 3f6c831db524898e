package com.zentario.common;

/**
 * Checked base exception of the project.
 */
public class ZentarioException extends Exception {

	private static final long serialVersionUID = 1L;

	public ZentarioException() {
		super();
	}

	public ZentarioException(String message) {
		super(message);
	}

	public ZentarioException(String message, Throwable cause) {
		super(message, cause);
	}

	public ZentarioException(Throwable cause) {
		super(cause);
	}

	public ZentarioException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}

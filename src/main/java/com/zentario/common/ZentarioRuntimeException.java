package com.zentario.common;

/**
 * Unchecked base exception of the project.
 */
public class ZentarioRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ZentarioRuntimeException() {
		super();
	}

	public ZentarioRuntimeException(String message) {
		super(message);
	}

	public ZentarioRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public ZentarioRuntimeException(Throwable cause) {
		super(cause);
	}
}

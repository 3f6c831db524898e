package com.zentario.desktop.api.exception;

/**
 * Unchecked and separate from ZentarioException, so handlers for that type do not catch it.
 */
public class SessionException extends RuntimeException {

	private static final long serialVersionUID = 7236319075380494058L;

	public SessionException(String message) {
		super(message);
	}
	public SessionException(Throwable cause) {
		super(cause);
	}
	public SessionException(String message, Throwable cause) {
		super(message, cause);
	}

}

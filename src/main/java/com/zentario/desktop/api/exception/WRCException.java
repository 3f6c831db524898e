/*
 * Checked exception with no-argument, message and message-plus-cause constructors, so callers must
 * catch or declare it.
 */
package com.zentario.desktop.api.exception;

public class WRCException extends Exception{

	private static final long serialVersionUID = 1L;

	public WRCException() {
		super();
	}

	public WRCException(String message) {
		super(message);
	}

	public WRCException(String message, Throwable cause) {
		super(message, cause);
	}

}

/*
 * Checked exception, unlike most of this package, so callers must catch or declare it.
 */
package com.zentario.desktop.api.exception;

public class VNCException extends Exception {

	private static final long serialVersionUID = -3061829204825563513L;

	public VNCException(String message, Throwable cause) {
		super(message, cause);
	}

	public VNCException(String message) {
		super(message);
	}

}

/*
 * Unchecked base type that DelegateException and NetworkException extend, so one ZentarioException
 * handler also catches those subtypes and ClientStatusException.
 */
package com.zentario.desktop.api.exception;

public class ZentarioException extends RuntimeException{

	private static final long serialVersionUID = -6731551793457663163L;

	public ZentarioException(String message, Throwable cause) {
		super(message, cause);
	}
	public ZentarioException(String message) {
		super(message);
	}

	public ZentarioException(Throwable cause) {
		super(cause);
	}

}

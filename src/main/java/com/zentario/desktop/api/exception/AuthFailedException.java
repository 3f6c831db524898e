/*
 * Unchecked exception for authentication failure. It extends RuntimeException directly, so
 * ZentarioException handlers do not catch it, and its constructors mirror all five of
 * RuntimeException's.
 */
package com.zentario.desktop.api.exception;

public class AuthFailedException extends RuntimeException{

	public AuthFailedException() {
		super();
	}

	public AuthFailedException(String message) {
		super(message);
	}

	public AuthFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthFailedException(Throwable cause) {
		super(cause);
	}

	public AuthFailedException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}

package com.zentario.desktop.api.exception;

/**
 * Unchecked and outside ZentarioException. The five-argument constructor controls suppression
 * and stack trace capture.
 */
public class PPKException extends RuntimeException{

	public PPKException() {
		super();
	}

	public PPKException(String message) {
		super(message);
	}

	public PPKException(String message, Throwable cause) {
		super(message, cause);
	}

	public PPKException(Throwable cause) {
		super(cause);
	}

	public PPKException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}

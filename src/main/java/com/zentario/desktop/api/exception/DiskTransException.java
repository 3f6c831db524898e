package com.zentario.desktop.api.exception;

/**
 * Unchecked and outside ZentarioException. The five-argument constructor can turn off
 * suppression and stack trace capture.
 */
public class DiskTransException extends RuntimeException{

	public DiskTransException() {
		super();
	}

	public DiskTransException(String message) {
		super(message);
	}

	public DiskTransException(String message, Throwable cause) {
		super(message, cause);
	}

	public DiskTransException(Throwable cause) {
		super(cause);
	}

	public DiskTransException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}

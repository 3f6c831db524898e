package com.zentario.desktop.api.exception;

/**
 * Subtype of ZentarioException, so methods declaring that type, such as the consumer send
 * methods, may throw it.
 */
public class NetworkException extends ZentarioException {

	public NetworkException(String message, Throwable cause) {
		super(message, cause);
	}

	public NetworkException(String message) {
		super(message);
	}

}

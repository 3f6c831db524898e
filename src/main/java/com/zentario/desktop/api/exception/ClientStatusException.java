package com.zentario.desktop.api.exception;

/**
 * Extends DelegateException, so handlers for DelegateException or ZentarioException also catch
 * it.
 */
public class ClientStatusException extends DelegateException{

	public ClientStatusException(String message) {
		super(message);
	}

	public ClientStatusException(String message, Throwable cause) {
		super(message, cause);
	}

}

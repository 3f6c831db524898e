/*
 * Unchecked ZentarioException subtype with message and message-plus-cause constructors;
 * ClientStatusException extends it.
 */
package com.zentario.desktop.api.exception;

public class DelegateException extends ZentarioException{

	private static final long serialVersionUID = -1992285234071205070L;

	public DelegateException(String message) {
		super(message);
	}

	public DelegateException(String message, Throwable cause){
		super(message, cause);
	}

}

package com.soldazo.socks.exception;

import com.zentario.common.ZentarioException;

/**
 * Holds only a message and/or a cause; each constructor passes straight through to
 * ZentarioException with no added state.
 */
public class IllegalCommandException extends ZentarioException {

	private static final long serialVersionUID = -8269863958875814009L;

    public IllegalCommandException() {
    }

    public IllegalCommandException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public IllegalCommandException(String message) {
        super(message);
    }

    public IllegalCommandException(Throwable throwable) {
        super(throwable);
    }
		
}

package com.soldazo.socks.exception;

import com.zentario.common.ZentarioException;

/**
 * Holds only a message and/or a cause; every constructor passes straight through to
 * ZentarioException.
 */
public class AccessDeniedException extends ZentarioException {

	private static final long serialVersionUID = 8802741641772606370L;

    public AccessDeniedException() {
    }

    public AccessDeniedException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AccessDeniedException(String message) {
        super(message);
    }

    public AccessDeniedException(Throwable throwable) {
        super(throwable);
    }
    
    
}

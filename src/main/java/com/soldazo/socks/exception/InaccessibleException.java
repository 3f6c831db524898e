package com.soldazo.socks.exception;

import java.io.IOException;

/**
 * Extends IOException rather than ZentarioException, so it fits methods declared to throw
 * IOException.
 */
public class InaccessibleException extends IOException {

    public InaccessibleException() {
    }

    public InaccessibleException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public InaccessibleException(String message) {
        super(message);
    }

    public InaccessibleException(Throwable throwable) {
        super(throwable);
    }	
}

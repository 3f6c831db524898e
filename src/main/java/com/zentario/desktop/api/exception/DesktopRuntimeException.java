package com.zentario.desktop.api.exception;

/**
 * Unchecked and outside the ZentarioException hierarchy, so it must be caught separately.
 */
public class DesktopRuntimeException extends RuntimeException {

    public DesktopRuntimeException(String message) {
        super(message);
    }

    public DesktopRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

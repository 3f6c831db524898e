/*
 * Telnet error type that passes its message and optional cause straight to the ZentarioException
 * constructors.
 */
package com.zentario.desktop.core.client.protocol;

import com.zentario.desktop.api.exception.ZentarioException;

/**
 * Telnet-specific failure carried as a ZentarioException.
 */
public class TelnetException extends ZentarioException {
    public TelnetException(String msg) {
        super(msg);
    }

    public TelnetException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception for protocol failures, offering the empty, message-only and message-with-cause
 * constructors of Exception.
 */
package com.zentario.desktop.core.client.protocol;

public class ProtocolException extends Exception {
    private static final long serialVersionUID = -8576682966237422894L;

    public ProtocolException() {
        super();
    }

    public ProtocolException(final String message) {
        super(message);
    }

    public ProtocolException(final String message, Throwable e) {
        super(message, e);
    }
}

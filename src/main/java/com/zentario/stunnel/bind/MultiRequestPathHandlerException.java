/*
 * Signals that two handler methods map to the same request path; RequestManager raises it while
 * registering beans, and its constructor rethrows it wrapped in a RuntimeException. Every
 * constructor only forwards to the superclass.
 */
package com.zentario.stunnel.bind;

import com.zentario.common.ZentarioException;

public class MultiRequestPathHandlerException extends ZentarioException {
    public MultiRequestPathHandlerException() {
    }

    public MultiRequestPathHandlerException(String message) {
        super(message);
    }

    public MultiRequestPathHandlerException(String message, Throwable cause) {
        super(message, cause);
    }

    public MultiRequestPathHandlerException(Throwable cause) {
        super(cause);
    }

    public MultiRequestPathHandlerException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

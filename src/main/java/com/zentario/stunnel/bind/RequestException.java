/*
 * A request failure carrying the response map that RequestManager sends as the reply when a
 * handler throws it; each constructor stores the map alongside the usual message and cause
 * arguments.
 */
package com.zentario.stunnel.bind;

import com.zentario.stunnel.STunnelException;

import java.util.Map;

public class RequestException extends STunnelException {
    /**
     * Kept as given, including null, and passed to reply as is.
     */
    private Map<String, Object> response;

    public RequestException(Map<String, Object> response) {
        this.response = response;
    }

    public RequestException(String message, Map<String, Object> response) {
        super(message);
        this.response = response;
    }

    public RequestException(String message, Throwable cause, Map<String, Object> response) {
        super(message, cause);
        this.response = response;
    }

    public RequestException(Throwable cause, Map<String, Object> response) {
        super(cause);
        this.response = response;
    }

    public RequestException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, Map<String, Object> response) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.response = response;
    }

    public Map<String, Object> getResponse() {
        return response;
    }
}

/*
 * A RequestException that carries a response map, with each constructor forwarding to
 * RequestException. RequestManager does not handle it apart from its parent, so its getResponse is
 * still sent as the reply when replyAfterCall is on and no reply was sent.
 */
package com.zentario.stunnel.bind;

import java.util.Map;

public class NoReplyRequestException extends RequestException {
    public NoReplyRequestException(Map<String, Object> response) {
        super(response);
    }

    public NoReplyRequestException(String message, Map<String, Object> response) {
        super(message, response);
    }

    public NoReplyRequestException(String message, Throwable cause, Map<String, Object> response) {
        super(message, cause, response);
    }

    public NoReplyRequestException(Throwable cause, Map<String, Object> response) {
        super(cause, response);
    }

    public NoReplyRequestException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, Map<String, Object> response) {
        super(message, cause, enableSuppression, writableStackTrace, response);
    }
}

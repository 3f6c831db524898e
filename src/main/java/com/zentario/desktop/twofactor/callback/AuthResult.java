/*
 * Holds the outcome passed to CompletionListener: whether authentication passed, a message for
 * failures and an optional extra map. TwoFactorWindow reports success with no message and
 * cancellation with a failure message, both without extra data.
 */
package com.zentario.desktop.twofactor.callback;

import java.util.Map;

public class AuthResult {
    //是否通过
    private boolean success;
    //验证不通过的描述
    private String message;
    private Map<String, Object> extra;

    public AuthResult() {
    }

    public AuthResult(boolean passed, String message, Map<String, Object> extra) {
        this.success = passed;
        this.message = message;
        this.extra = extra;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean passed) {
        this.success = passed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(Map<String, Object> extra) {
        this.extra = extra;
    }

}

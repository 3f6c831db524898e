/*
 * Lets a login step receive the listener told when it finishes.
 */
package com.zentario.desktop.login;

import com.zentario.desktop.twofactor.callback.CompletionListener;

public interface ApproveCallbackHolder {
    void setCallback(CompletionListener callback);
}

/*
 * Receives the AuthResult when a flow such as TwoFactorWindow's confirm or cancel finishes.
 */
package com.zentario.desktop.twofactor.callback;

public interface CompletionListener {
    void onComplete(AuthResult authResult);
}

/*
 * Callback with no arguments, invoked when a click happens.
 */
package com.zentario.desktop.twofactor.callback;

public interface ClickListener {
    void onClick();
}

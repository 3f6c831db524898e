/*
 * Callback handed the new text each time a text value changes.
 */
package com.zentario.desktop.twofactor.callback;

public interface TextChangeListener {

    void onChange(String newText);
}

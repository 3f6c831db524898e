/*
 * Callback that receives an untyped Object named parent when a selection is made.
 */
package com.zentario.desktop.twofactor.callback;

public interface SelectListener {
    void onSelect(Object parent);
}

/*
 * Callback handed the new value, untyped, whenever a control's value changes.
 */
package com.zentario.desktop.twofactor.callback;

/**
 * 控件值变化的ui回调
 */
public interface ValueChangeListener {
    void onChange(Object v);
}

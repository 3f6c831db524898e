/*
 * Callback notified, with no arguments, when something closes.
 */
package com.zentario.desktop.twofactor.callback;

public interface CloseListener {

    /**
     * 关闭时的回调
     */
    void onClose();
}

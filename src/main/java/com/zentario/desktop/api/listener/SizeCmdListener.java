/*
 * Callback that receives a SizeCmdEvent when a SizeEventSource reports a new width and height.
 */
package com.zentario.desktop.api.listener;

public interface SizeCmdListener {
    void onSizeCmd(SizeCmdEvent pingTimeEvent);
}

/*
 * Declares how to send key, native keyboard and pointer events and clipboard text. The
 * channel-data and rectangle-invalidate methods are defaults that do nothing unless an implementer
 * overrides them.
 */
package com.zentario.desktop.api.client;

import com.zentario.desktop.xrdp.packet.RawMessage;
import com.zentario.desktop.api.exception.ZentarioException;

public interface RdpEventSender {
	public void sendRdpKeyEvent(RDPKeyEvent e) throws ZentarioException;

	public void sendNativeKeyboard(NativeKeyboardEvent e) throws ZentarioException;

	public void send(PointerEvent evt) throws ZentarioException;

	public void setClipboard(String str);

	public default void sendXRDPChannelData(RawMessage msg) {
	}

	public default void sendRectInvalidate(int x, int y, int width, int height) {
	}
}

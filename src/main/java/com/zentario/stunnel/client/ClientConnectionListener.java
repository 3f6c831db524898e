package com.zentario.stunnel.client;

public interface ClientConnectionListener {
	void dispatchConnectionEvent(ClientConnectionEvent event);

	void dispatchAuthEvent(ClientAuthResultEvent event);
}

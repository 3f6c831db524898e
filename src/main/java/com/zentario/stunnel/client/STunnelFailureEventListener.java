package com.zentario.stunnel.client;

public interface STunnelFailureEventListener {
	void onSTunnelFailed(STunnelTimeoutEvent event);
}

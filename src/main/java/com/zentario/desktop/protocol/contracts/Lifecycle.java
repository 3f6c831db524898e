package com.zentario.desktop.protocol.contracts;

/**
 * Session listener: told when the session closes, and reset when the server reactivates it.
 */
public interface Lifecycle {
	default void onSessionClosed() {
	}

	void reset();
}

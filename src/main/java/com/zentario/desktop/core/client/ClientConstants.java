package com.zentario.desktop.core.client;

/**
 * Messages the terminal clients compare errors with.
 */
public final class ClientConstants {
	/** The message of the SSH library's failed authentication. */
	public static final String AUTH_FAIL = AbstractClient.AUTH_FAIL;

	private ClientConstants() {
	}
}

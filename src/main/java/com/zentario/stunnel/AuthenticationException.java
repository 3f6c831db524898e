package com.zentario.stunnel;

/** An expected rejection of a client's credentials. */
public class AuthenticationException extends STunnelException {
	public AuthenticationException(String message) {
		super(message);
	}
}

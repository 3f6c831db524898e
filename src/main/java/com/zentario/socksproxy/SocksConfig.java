package com.zentario.socksproxy;

/**
 * Settings of the SOCKS proxy that shares the tunnel port. Without an authentication every client
 * may connect; with one, SOCKS5 clients must log in with user and password and SOCKS4a clients
 * are refused.
 */
public class SocksConfig {
	private Authentication authentication;

	public interface Authentication {
		boolean authenticate(String username, String password);
	}

	public Authentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(Authentication authentication) {
		this.authentication = authentication;
	}
}

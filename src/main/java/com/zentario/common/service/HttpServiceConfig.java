package com.zentario.common.service;

/**
 * Settings of one HttpService call. Timeouts are in milliseconds; 0 leaves the client's default.
 */
public class HttpServiceConfig {
	private int socketTimeout;

	public int getSocketTimeout() {
		return socketTimeout;
	}

	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
}

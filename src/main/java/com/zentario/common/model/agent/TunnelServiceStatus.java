package com.zentario.common.model.agent;

/**
 * Current status code and message of a tunnel service.
 */
public class TunnelServiceStatus {
	private volatile int statusCode;
	private volatile String message;

	public TunnelServiceStatus(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public synchronized void updateStatus(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}
}

package com.zentario.stunnel;

/**
 * Kind of a tunnel endpoint. Each type has its own bit, so several types combine into one mask.
 */
public enum EndpointType {
	Server, Any, AppManager;

	public int code() {
		return 1 << ordinal();
	}
}

package com.zentario.gateway.lifecycle;

import java.util.Map;

/**
 * What the gateway's services need to know of the running gateway.
 */
public interface GatewayContext {

	boolean isSaas();

	/**
	 * Headers sent with every HTTP request to the server.
	 */
	Map<String, String> getDefaultHeaders();
}

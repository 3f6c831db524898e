package com.zentario.gateway;

/**
 * Gateway Phased Lifecycle Bean
 */
public interface GatewayPhased {

	/**
	 * Under GatewayWiringService, lower phases start first and stop last.
	 */
	int getPhase();

	void start() throws Exception;

	void stop();
}

/*
 * Contract for reading and changing host routing: gateways and route rules are read using an
 * ExecuteResult, and setting the default gateway or adding and deleting route rules reports
 * success as a boolean.
 */
package com.soldazo.cloudsoft.agent.common.route;

import com.zentario.common.service.ExecuteResult;

import java.util.Map;
import java.util.Set;

public interface GatewayService {
	Set<String> getAllGateways(ExecuteResult executeResult);
	
	Map<String,String> getCurrentRouteRules(ExecuteResult executeResult) throws Exception;
	
	String getDefaultGateway(ExecuteResult executeResult);
	
	boolean configureDefaultGateway(String defaultGateway);
	
	boolean configureRouteRule(String targetNetwork, String netmask, String gatewayIp);
	
	public boolean deleteRouteRule(String gatewayIp);
	
	public String getGateway(String destIpAPN);
}

package com.zentario.gateway.agent;

import com.zentario.common.Version;
import com.zentario.gateway.lifecycle.GatewayContext;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;

/**
 * The running agent, as the gateway's common services (the upgrade downloader) see it. Declared in
 * agentContext.xml, the agent identity's part of the Spring context.
 */
public class AgentGatewayContext implements GatewayContext {

	@Value("${gateway.saas:false}")
	private boolean saas;

	@Override
	public boolean isSaas() {
		return saas;
	}

	@Override
	public Map<String, String> getDefaultHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("User-Agent", "cloudGateway/Agent/" + Version.current);
		return headers;
	}
}

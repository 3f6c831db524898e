package com.zentario.gateway.agent;

import com.soldazo.cloudsoft.agent.common.util.AgentHelper;
import com.zentario.gateway.AbstractApplication;
import com.zentario.gateway.Env;

/**
 * The agent identity (-Dgateway.identity=agent). The agent's settings (conf/agentd.properties,
 * conf/agentd-user-default.properties, data/agentd-user.properties) lie under the home folder.
 */
public class CloudAgentApplication extends AbstractApplication {

	@Override
	protected void init(String[] args) {
		super.init(args);
		// the agent's settings files are written under the agentd home and read under the home folder
		AgentHelper.setAgentdHome(Env.getHomeDir().getAbsolutePath());
	}
}

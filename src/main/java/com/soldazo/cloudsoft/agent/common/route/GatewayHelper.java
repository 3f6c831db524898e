/*
 * Chooses the gateway service implementation for the running OS by checking Windows, then Mac,
 * then Unix. Each call builds a new instance and returns null when no check matches, so callers
 * must handle null.
 */
package com.soldazo.cloudsoft.agent.common.route;

import com.soldazo.cloudsoft.agent.common.route.impl.LinuxIPGatewayServiceImpl;
import com.soldazo.cloudsoft.agent.common.route.impl.MacGatewayServiceImpl;
import com.soldazo.cloudsoft.agent.common.route.impl.WindowsGatewayServiceImpl;
import com.soldazo.cloudsoft.agent.common.util.OSUtil;

public class GatewayHelper {
	public static GatewayService getGatewayService() {
		GatewayService gatewayService = null;
		if (OSUtil.isWindows()) {
			gatewayService = new WindowsGatewayServiceImpl();
		} else if (OSUtil.isMac()) {
			gatewayService = new MacGatewayServiceImpl();
		} else if (OSUtil.isUnix()) {			
			gatewayService = new LinuxIPGatewayServiceImpl();
		}
		return gatewayService;
	}
}

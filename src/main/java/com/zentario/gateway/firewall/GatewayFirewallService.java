package com.zentario.gateway.firewall;

import com.zentario.common.util.OsUtil;
import com.zentario.gateway.system.Shell;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Opens inbound TCP ports in the Windows firewall under a named rule. Other systems are left to
 * their administrator.
 */
@Service
public class GatewayFirewallService {
	private final Logger log = LoggerFactory.getLogger(getClass());

	public void openPort(String ruleName, List<Integer> ports) {
		if (!OsUtil.isWindows()) {
			log.info("firewall rule {} for ports {} is only managed on windows", ruleName, ports);
			return;
		}
		String localPorts = ports.stream().map(String::valueOf).collect(Collectors.joining(","));
		// the rule is replaced, so a changed port does not leave the old one open
		Shell.exec(new String[] { "netsh", "advfirewall", "firewall", "delete", "rule", "name=" + ruleName });
		int code = Shell.exec(new String[] { "netsh", "advfirewall", "firewall", "add", "rule", "name=" + ruleName,
				"dir=in", "action=allow", "protocol=TCP", "localport=" + localPorts });
		if (code != 0) {
			throw new IllegalStateException("open ports " + localPorts + " fail, exit code " + code);
		}
	}
}

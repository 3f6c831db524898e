package com.soldazo.cloudsoft.agent.common.route.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.soldazo.cloudsoft.agent.common.route.GatewayHelper;
import com.soldazo.cloudsoft.agent.common.route.GatewayService;
import com.zentario.common.service.ExecuteResult;
import com.zentario.common.util.ExecuteUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LinuxIPGatewayServiceImplTest {

	private static String exec(String... cmd) {
		ExecuteResult result = ExecuteUtil.executeCommand(cmd, 60000L);
		assertEquals(0, result.getExitCode(), String.join(" ", cmd) + ": " + result.getExecuteOut());
		return result.getExecuteOut();
	}

	static String classPath() {
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		if (LinuxIPGatewayServiceImplTest.class.getClassLoader() instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) LinuxIPGatewayServiceImplTest.class.getClassLoader()).getURLs()) {
				cp.append(File.pathSeparator).append(url.getPath());
			}
		}
		return cp.toString();
	}

	@Test
	void readsRoutesAndChangesThemInANetworkNamespace() throws Exception {
		GatewayService service = GatewayHelper.getGatewayService();
		assertTrue(service instanceof LinuxIPGatewayServiceImpl);
		String routes = exec("ip", "route");
		Matcher def = Pattern.compile("default via ([0-9.]+)").matcher(routes);
		Map<String, String> rules = service.getCurrentRouteRules(null);
		assertEquals(def.find() ? def.group(1) : null, rules.get("0.0.0.0/0.0.0.0"), rules + "\n" + routes);

		// changes, by the agent in a JVM inside a network namespace of its own
		String ns = "agent-test-" + ProcessHandle.current().pid();
		assumeTrue(ExecuteUtil.executeCommand(new String[] { "ip", "netns", "add", ns }, 9000L).getExitCode() == 0, "needs root");
		try {
			exec("ip", "netns", "exec", ns, "sh", "-c", "ip link add v0 type veth peer name v1 && ip addr add 10.211.0.1/24 dev v0"
					+ " && ip link set v0 up && ip link set v1 up");
			String out = exec("ip", "netns", "exec", ns, System.getProperty("java.home") + "/bin/java", "-cp",
					classPath(), LinuxIPGatewayServiceImplTest.class.getName());
			assertTrue(out.contains("changes true true true false"), out);
			assertTrue(out.contains("via 10.211.0.2 from 10.211.0.1"), out);
			assertTrue(out.contains("0.0.0.0/0.0.0.0=10.211.0.3") && out.contains("10.211.0.0/24=10.211.0.1"), out);
			assertTrue(out.contains("10.212.0.0/16=10.211.0.2") && out.contains("10.213.0.9=10.211.0.2"), out);
			assertTrue(out.contains("deleted true"), out);
			routes = exec("ip", "netns", "exec", ns, "ip", "route");
			assertTrue(routes.contains("default via 10.211.0.3 dev v0"), routes);
			assertTrue(routes.contains("10.212.0.0/16 via 10.211.0.2 dev v0"), routes);
			assertFalse(routes.contains("10.213.0.9"), routes);
		} finally {
			exec("ip", "netns", "del", ns);
		}
	}

	/** The agent's route changes, run inside the test's network namespace. */
	public static void main(String[] args) throws Exception {
		GatewayService service = GatewayHelper.getGatewayService();
		System.out.println("changes " + service.configureRouteRule("10.212.0.0", "255.255.0.0", "10.211.0.2") + " "
				+ service.configureRouteRule("10.213.0.9", "255.255.255.255", "10.211.0.2") + " "
				+ service.configureDefaultGateway("10.211.0.3") + " "
				+ service.configureRouteRule("10.214.0.0", "255.255.0.0", "10.99.0.1"));
		System.out.println("via " + service.getGateway("10.212.5.5") + " from " + service.getGateway("10.211.0.7"));
		System.out.println(service.getCurrentRouteRules(null));
		System.out.println("deleted " + service.deleteRouteRule("10.213.0.9"));
	}
}

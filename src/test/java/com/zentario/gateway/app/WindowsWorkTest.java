package com.zentario.gateway.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.app.util.AppManagerUtil;
import com.zentario.gateway.firewall.GatewayFirewallService;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The Windows work of the app manager, followed to the commands it runs. They run in a JVM that
 * takes itself for Windows, and fail, as there is no Windows here.
 */
class WindowsWorkTest {

	public static void main(String[] args) throws Exception {
		// the JDK's process launcher reads the real system first
		Class.forName("java.lang.ProcessImpl");
		System.setProperty("os.name", "Windows 10");
		try {
			new GatewayFirewallService().openPort("IN_ZentarioAppManager", Arrays.asList(8327));
		} catch (IllegalStateException e) {
			System.out.println(e.getMessage());
		}
		System.out.println("created " + AppManagerUtil.createUser("amuser", "Secret-1"));
		System.out.println("checked " + AppManagerUtil.checkWindowsIdentify("amuser", "Secret-1"));
		AppManagerUtil.removeUser(Arrays.asList("amuser"));
	}

	@Test
	void commandsRun() throws Exception {
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				GatewayProcess.classPath(), WindowsWorkTest.class.getName()).redirectErrorStream(true).start();
		String out = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue(), out);
		String[] commands = { "open ports 8327 fail, exit code -1", "exec [netsh, advfirewall, firewall, delete, rule, name=IN_ZentarioAppManager]",
				"exec [netsh, advfirewall, firewall, add, rule, name=IN_ZentarioAppManager, dir=in, action=allow, protocol=TCP, localport=8327]",
				"exec [powershell, -NoProfile, -NonInteractive, -Command, net user $env:AM_USER $env:AM_PASS /add /expires:never",
				"created false", "ValidateCredentials($env:AM_USER, $env:AM_PASS)", "checked false",
				"-Command, net user $env:AM_USER /delete" };
		for (String command : commands) {
			assertTrue(out.contains(command), command + " not in:\n" + out);
		}
		assertFalse(out.contains("Secret-1"), "password in the log:\n" + out);
	}
}

package com.zentario.gateway.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.gateway.GatewayProcess;
import com.zentario.gateway.Application;
import com.zentario.standin.manager.ManagerStandIn;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppManagerStartTest {
	@TempDir
	Path home;
	ManagerStandIn standIn;

	@BeforeEach
	void startStandIn() throws Exception {
		standIn = new ManagerStandIn(GatewayProcess.freePort(), home.toFile());
		standIn.start();
	}

	@AfterEach
	void stopStandIn() {
		standIn.stop();
	}

	/** A host registered before: its saved identifier and endpoints point it at the stand-in. */
	private String registered(String identifier) {
		standIn.hosts.add(identifier);
		return "identifier=" + identifier + "\nendpoints=" + standIn.getEndpoint() + "\n";
	}

	private static void assertInOrder(String out, String... lines) {
		int at = -1;
		for (String line : lines) {
			int next = out.indexOf(line);
			assertTrue(next > at, line + " not after the line before it in:\n" + out);
			at = next;
		}
	}

	@Test
	void identityMissingOrUnknownFails() {
		String identity = System.getProperty("gateway.identity");
		try {
			System.clearProperty("gateway.identity");
			assertEquals("gateway.identity not set", assertThrows(RuntimeException.class, () -> Application.main(new String[0])).getMessage());
			System.setProperty("gateway.identity", "desktop");
			assertEquals("unsupported gateway.identity:desktop",
					assertThrows(RuntimeException.class, () -> Application.main(new String[0])).getMessage());
		} finally {
			if (identity == null) {
				System.clearProperty("gateway.identity");
			} else {
				System.setProperty("gateway.identity", identity);
			}
		}
	}

	@Test
	void startsInPhaseOrderAgainstStandInAndStopsInReverse() throws Exception {
		File jreBak = new File(home.toFile(), "jre.bak/bin");
		jreBak.mkdirs();
		try (GatewayProcess gw = new GatewayProcess(home, registered("host-a"))) {
			gw.await("rail register", () -> standIn.railRegistered.containsKey("host-a"));
			gw.await("remote ip report", () -> "127.0.0.1".equals(standIn.remoteIps.get("host-a")));
			gw.await("upgrade clean-up", () -> !jreBak.getParentFile().exists());
			assertEquals("2.0", standIn.railRegistered.get("host-a").get("hostVersion"));
			assertInOrder(gw.output(), "component appManagerGatewayStartup of phase 0", "component upgradeCleanupService of phase 10000",
					"component appManagerFirewallService of phase 2147483647", "started Application");

			// a new product site: the endpoints are saved, the process restarts 30 s later
			assertTrue(standIn.send("host-a", "/am/host/onProductSiteChanged",
					Collections.singletonMap("endpoints", Arrays.asList(standIn.getEndpoint(), "localhost:1"))).isSuccess());
			assertEquals(standIn.getEndpoint() + ",localhost:1", gw.saved("endpoints"));

			// an upgrade from a dead endpoint falls back to the saved ones; a file whose checksum differs is refused
			Files.writeString(home.resolve("up.bin"), "new build");
			Files.writeString(home.resolve("bad.bin"), "other build");
			assertTrue(standIn.send("host-a", "/upgrade", Map.of("endpoint", "http://127.0.0.1:" + GatewayProcess.freePort(), "limit", 0,
					"versionInfo", Map.of("patchFile", Map.of("name", "up.bin"), "updateJar", Map.of("name", "bad.bin", "checksum", "0123456789abcdef0123456789abcdef")))).isSuccess());
			assertEquals("new build", Files.readString(home.resolve("downloads/up.bin")));
			assertFalse(Files.exists(home.resolve("downloads/bad.bin")));

			gw.stop();
			assertInOrder(gw.output(), "stopping gateway component appManagerFirewallService", "stopping gateway component upgradeCleanupService",
					"stopping gateway component appManagerGatewayStartup");
		}
	}

	@Test
	void failingComponentStopsProcess() throws Exception {
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"));
				GatewayProcess gw = new GatewayProcess(home, taken.getLocalPort(), null)) {
			assertTrue(gw.process.waitFor(40, TimeUnit.SECONDS), gw.output());
			assertEquals(1, gw.process.exitValue(), gw.output());
			assertTrue(gw.output().contains("Address already in use"), gw.output());
		}
	}

	@Test
	void hostUnknownToServerIsUnregistered() throws Exception {
		try (GatewayProcess gw = new GatewayProcess(home, "identifier=host-gone\nendpoints=" + standIn.getEndpoint() + "\n")) {
			gw.await("registration cleared", () -> gw.saved("identifier") == null);
			assertTrue(gw.output().contains("connect YunGuanJia fail :not exists"), gw.output());
		}
	}
}

package com.zentario.gateway.app;

import static com.zentario.standin.manager.ManagerStandIn.httpGet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.gateway.GatewayProcess;
import com.zentario.standin.manager.ManagerStandIn;
import com.zentario.stunnel.packet.Packet;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

/** One gateway, registered with the stand-in afresh by each test. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AppManagerServiceTest {
	Path home;
	ManagerStandIn standIn;
	GatewayProcess gw;

	@BeforeAll
	void start(@TempDir Path home) throws Exception {
		this.home = home;
		standIn = new ManagerStandIn(GatewayProcess.freePort(), home.toFile());
		standIn.start();
		gw = new GatewayProcess(home, null);
		gw.awaitOutput("started Application");
	}

	@AfterAll
	void stop() throws Exception {
		gw.close();
		standIn.stop();
	}

	private String token(Object... claims) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < claims.length; i += 2) {
			map.put((String) claims[i], claims[i + 1]);
		}
		return standIn.mintToken(map);
	}

	/** Registers as the stand-in's operator does, and waits until the host is connected. */
	private String register() throws Exception {
		String id = "host-" + UUID.randomUUID();
		String reply = httpGet(gw.url("/register?id_token=" + standIn.registerToken(id, "secret", true)));
		assertTrue(reply.startsWith("200") && reply.contains("\"hostVersion\":\"2.0\""), reply);
		gw.await("rail register", () -> standIn.railRegistered.containsKey(id));
		assertEquals(id, gw.saved("identifier"));
		return id;
	}

	@Test
	void httpPort() throws Exception {
		assertTrue(httpGet(gw.url("/ping")).contains("app manager available"));
		String id = register();
		assertTrue(httpGet(gw.url("/register?id_token=" + standIn.registerToken(id, "secret", false))).contains("Already Registered"));
		// a forced register that is refused keeps the registration
		assertTrue(httpGet(gw.url("/register?id_token=" + standIn.registerToken(id, "", true))).contains("Password Not Valid!"));
		assertEquals(id, gw.saved("identifier"));
		assertTrue(httpGet(gw.url("/register?id_token=forged")).startsWith("403"));

		// wrong passwords, then the IP is refused
		String wrong = token("username", "user");
		for (int i = 0; i < 5; i++) {
			assertTrue(httpGet(gw.url("/checkIdentify?id_token=" + wrong)).contains("Access Denied!"));
		}
		assertTrue(httpGet(gw.url("/checkIdentify?id_token=" + token("username", "user", "password", "p"))).contains("Too Many Errors!"));

		// RemoteApp launch on this host, relayed to the stand-in
		standIn.openRailSession(7, "t7");
		assertTrue(httpGet(gw.url("/startRail?sessionId=7&token=t7")).contains("\"host\":\"" + id + "\""));
		assertTrue(httpGet(gw.url("/startRail?sessionId=7&token=bad")).startsWith("500"));
		assertEquals("200 " + ManagerStandIn.PROXY_PAC, httpGet(gw.url("/chromeProxyPac?sessionId=7&token=t7")));
		assertEquals("200 {\"success\":true}", httpGet(gw.url("/railCallback?sessionId=7&token=t7&status=ok")));
		gw.await("launch callback", () -> standIn.launchCallbacks.stream().anyMatch(c -> "ok".equals(c.get("status"))));

		assertTrue(httpGet(gw.url("/unregister?id_token=" + token("identifier", "other"))).contains("identifier not match"));
		assertTrue(httpGet(gw.url("/unregister?id_token=" + token("identifier", id))).contains("\"success\":true"));
		assertNull(gw.saved("identifier"));
	}

	@Test
	void requestsFromStandIn() throws Exception {
		String id = register();
		File exe = new File(System.getProperty("java.home"), "bin/java");
		assertTrue(standIn.send(id, "/am/path/check/execute", Collections.singletonMap("executeFile", exe.getPath())).isSuccess());
		assertFalse(standIn.send(id, "/am/path/check/execute", Collections.singletonMap("executeFile", home.toString())).isSuccess());
		Map<String, Object> pass = new HashMap<>();
		pass.put("username", "user");
		pass.put("password", "p");
		assertTrue(standIn.send(id, "/am/user/check/pass", pass).isSuccess());
		pass.put("oldPassword", "p");
		// local accounts are Windows only
		assertFalse(standIn.send(id, "/am/user/change/pass", pass).isSuccess());
		assertEquals("创建用户失败", standIn.send(id, "/am/user/add", Collections.singletonMap("count", 2)).getMsg());
		assertTrue(standIn.send(id, "/am/user/del", Collections.singletonMap("users", "[\"amx\"]")).isSuccess());

		Packet reply = standIn.send(id, "/am/host/unregister", Collections.emptyMap());
		assertTrue(reply.isSuccess());
		gw.await("unregistered", () -> gw.saved("identifier") == null);
	}
}

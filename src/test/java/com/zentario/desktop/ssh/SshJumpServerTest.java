package com.zentario.desktop.ssh;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.handlers.CloudDesktopHandler;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.sshd.auth.ApproveResult;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelShell;
import org.apache.sshd.client.session.ClientSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH jump host against Debian's OpenSSH server as the target: a portal user picks the host in
 * the text UI and types into the target's shell; exec and scp of a target's login are relayed. The
 * desktop handler is played by the test.
 */
public class SshJumpServerTest {

	@TempDir
	static Path dir;
	static Sshd target;
	static SshJumpServer jump;
	static SshClient client;
	static final AtomicInteger sessionIds = new AtomicInteger(300);
	static final List<Integer> opened = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		assumeTrue(Sshd.available(), "needs root and openssh-server");
		target = new Sshd();
		DesktopHandlerFactory.registerEmptyPropertyService();
		DesktopHandlerFactory.registerHandler(handler());
		jump = new SshJumpServer(DesktopHandlerFactory.getHandler(), TaskScheduler.getJobPoolingService());
		jump.setHost("127.0.0.1");
		jump.setPort(0);
		jump.setHostKeyPath(dir.resolve("hostkey"));
		jump.start();
		client = SshClient.setUpDefaultClient();
		client.start();
	}

	@AfterAll
	static void stop() throws Exception {
		if (client != null) {
			client.stop();
		}
		if (jump != null) {
			jump.stop();
			DesktopServiceFactory.getDeskCacheService().closeSessions(opened);
		}
		if (target != null) {
			target.close();
		}
	}

	@Test
	void portalUserPicksHostInTextUiAndTypesIntoItsShell() throws Exception {
		try (ClientSession session = login("portal", "portal-pw"); ChannelShell shell = session.createShellChannel()) {
			shell.setPtyColumns(100);
			shell.setPtyLines(30);
			PipedOutputStream keys = new PipedOutputStream();
			shell.setIn(new PipedInputStream(keys));
			Screen screen = new Screen();
			shell.setOut(screen);
			shell.setErr(screen);
			shell.open().verify(10, TimeUnit.SECONDS);

			screen.waitFor("web-1");
			type(keys, "\r");
			// the host asks for a second factor, then for a login reason
			screen.waitFor("双因子认证");
			Thread.sleep(1500);
			type(keys, "123456\r\r");
			screen.waitFor("登录事由");
			Thread.sleep(1500);
			type(keys, "maintenance\t\r");
			screen.waitFor("Session Creating");
			screen.waitFor("$ ");
			type(keys, "echo jump-$((6*7))\r");
			screen.waitFor("jump-42");
		}
	}

	@Test
	void execAndScpOfTargetLoginAreRelayed() throws Exception {
		try (ClientSession session = login("direct", "direct-pw")) {
			assertEquals("relayed-42 h12ssh\n", session.executeRemoteCommand("echo relayed-$((6*7)) $(id -un)"));
		}

		Path file = Files.write(dir.resolve("up.txt"), "through the jump host\n".getBytes(StandardCharsets.UTF_8));
		Path askpass = Files.write(dir.resolve("askpass"), "#!/bin/sh\necho direct-pw\n".getBytes(StandardCharsets.UTF_8));
		askpass.toFile().setExecutable(true);
		Path dest = Paths.get("/tmp/jump-scp-" + System.nanoTime() + ".txt");
		ProcessBuilder scp = new ProcessBuilder("scp", "-O", "-P", String.valueOf(jump.getPort()), "-o", "StrictHostKeyChecking=no",
				"-o", "UserKnownHostsFile=/dev/null", "-o", "PreferredAuthentications=password", file.toString(),
				"direct@127.0.0.1:" + dest).redirectErrorStream(true);
		scp.environment().put("SSH_ASKPASS", askpass.toString());
		scp.environment().put("SSH_ASKPASS_REQUIRE", "force");
		Process p = scp.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			assertTrue(p.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue(), out);
			assertEquals("through the jump host\n", new String(Files.readAllBytes(dest), StandardCharsets.UTF_8));
		} finally {
			Files.deleteIfExists(dest);
		}
	}

	static void type(OutputStream keys, String text) throws IOException {
		keys.write(text.getBytes(StandardCharsets.UTF_8));
		keys.flush();
	}

	static ClientSession login(String user, String password) throws IOException {
		ClientSession session = client.connect(user, "127.0.0.1", jump.getPort()).verify(10, TimeUnit.SECONDS).getSession();
		session.addPasswordIdentity(password);
		session.auth().verify(10, TimeUnit.SECONDS);
		return session;
	}

	/** What the client has been shown so far. */
	public static class Screen extends OutputStream {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		@Override
		public synchronized void write(int b) {
			bytes.write(b);
			notifyAll();
		}

		@Override
		public synchronized void write(byte[] b, int off, int len) {
			bytes.write(b, off, len);
			notifyAll();
		}

		public synchronized void waitFor(String text) throws InterruptedException {
			long end = System.currentTimeMillis() + 20000;
			while (!new String(bytes.toByteArray(), StandardCharsets.UTF_8).contains(text)) {
				long left = end - System.currentTimeMillis();
				assertTrue(left > 0, "no '" + text + "' in: " + new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				wait(left);
			}
		}
	}

	/**
	 * The portal: "portal" is a user with one host, web-1 (id 5); "direct" logs in to the target
	 * at once. Each session opened is the target's login.
	 */
	static CloudDesktopHandler handler() {
		return (CloudDesktopHandler) Proxy.newProxyInstance(SshJumpServerTest.class.getClassLoader(),
				new Class<?>[] { CloudDesktopHandler.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "authIdentity":
						return args[0] instanceof String ? signIn((String) args[0], (String) args[1])
								: "u-portal".equals(args[1]) && "5".equals(args[2]) ? host() : answer("msg", "no such host");
					case "checkTFACode":
						return "123456".equals(((Map<?, ?>) args[0]).get("code")) ? null : "wrong code";
					case "sendHostApprove":
						return "maintenance".equals(args[1]) ? new ApproveResult() : null;
					case "createSession":
						return createSession((DesktopType) args[0], (String) args[1]);
					case "findNativeConsumerRegistrar":
						return DesktopServiceFactory.getDeskCacheService().getCacheBySessionId((Integer) args[0]);
					case "equals":
						return proxy == args[0];
					default:
						Class<?> type = method.getReturnType();
						return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : null;
					}
				});
	}

	/** web-1 asks for a one-time password and a login reason. */
	static Map<String, Object> host() {
		Map<String, Object> m = answer("token", "t-web-1");
		m.put("postAction_userId", "1");
		m.put("postAction_tfa", "[{\"tfaMethod\":\"OTP\",\"active\":true,\"bind\":true}]");
		m.put("postAction_approveLog", "true");
		return m;
	}

	static Map<String, Object> signIn(String user, String password) {
		if ("portal".equals(user) && "portal-pw".equals(password)) {
			Map<String, Object> m = answer("token", "u-portal");
			m.put("user", "{\"id\":1,\"name\":\"portal\"}");
			m.put("teams", "[{\"id\":1,\"name\":\"ops\"}]");
			m.put("hosts", "[{\"id\":5,\"instanceName\":\"web-1\",\"publicIp\":\"127.0.0.1\",\"innerIp\":\"127.0.0.1\"}]");
			return m;
		}
		if ("direct".equals(user) && "direct-pw".equals(password)) {
			return answer("token", "t-direct");
		}
		Map<String, Object> m = answer("msg", "user name or password wrong");
		m.put("success", false);
		return m;
	}

	static Map<String, Object> createSession(DesktopType type, String token) {
		TransEnvironment env = target.env();
		env.setProtocol(DeskProtocol.SSH);
		env.setSessionId(sessionIds.incrementAndGet());
		env.setSessionKey(token + "-" + env.getSessionId());
		if (type == DesktopType.SSH) {
			env.setNativeUser(true);
			opened.add(env.getSessionId());
			DesktopServiceFactory.getDeskCacheService().loadCache(env);
		}
		return answer("env", JsonUtils.toJson(env));
	}

	static Map<String, Object> answer(String key, Object value) {
		Map<String, Object> m = new HashMap<>();
		m.put(key, value);
		return m;
	}
}

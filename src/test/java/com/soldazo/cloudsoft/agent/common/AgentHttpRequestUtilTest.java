package com.soldazo.cloudsoft.agent.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soldazo.cloudsoft.agent.common.exception.HttpReqException;
import com.soldazo.cloudsoft.agent.common.exception.HttpReqInvalidResponseException;
import com.soldazo.cloudsoft.agent.common.exception.HttpReqNetworkException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;


import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentHttpRequestUtilTest {
	@TempDir
	Path dir;

	private static byte[] rsa(int mode, java.security.Key key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(mode, key);
		return cipher.doFinal(data);
	}

	private static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	/** The portal on loopback: checks the agent's signature and signs its answer with its private key. */
	@Test
	void signedPostsWithTimeoutAndRetries() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Files.write(dir.resolve("communicate.pub"), Base64.getMimeEncoder().encode(keys.getPublic().getEncoded()));
		AtomicInteger flaky = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/signed", ex -> {
			try {
				byte[] form = ex.getRequestBody().readAllBytes();
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(form);
				byte[] signed = rsa(Cipher.DECRYPT_MODE, keys.getPrivate(),
						Base64.getDecoder().decode(ex.getRequestHeaders().getFirst("Signature")));
				String body = "{\"post\":\"" + ex.getRequestMethod() + " " + new String(form) + "\",\"signed\":"
						+ MessageDigest.isEqual(digest, signed) + "}";
				ex.getResponseHeaders().add("Signature", Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE,
						keys.getPrivate(), MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)))));
				reply(ex, 200, body);
			} catch (Exception e) {
				reply(ex, 400, e.toString());
			}
		});
		server.createContext("/flaky", ex -> reply(ex, flaky.incrementAndGet() < 3 ? 500 : 200, "{\"n\":\"third\"}"));
		server.createContext("/down", ex -> reply(ex, 503, "down"));
		server.createContext("/text", ex -> reply(ex, 200, "not json"));
		server.createContext("/slow", ex -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			reply(ex, 200, "{}");
		});
		server.start();
		System.setProperty("communicate.publicKey", dir.resolve("communicate.pub").toString());
		try {
			runIsolated(dir, Job.class, "http://127.0.0.1:" + server.getAddress().getPort());
			assertEquals(3, flaky.get());
		} finally {
			System.clearProperty("communicate.publicKey");
			server.stop(0);
		}
	}

	/** In a class loader of its own, so that the agent reads these settings. */
	static void runIsolated(Path dir, Class<?> job, String arg) throws Exception {
		Files.write(dir.resolve("agentd.properties"),
				"httpReqTimeout=1000\nhttpReqRetryCount=3\nhttpRetrySleep=10\nexternalCmdExecuteTimeout=1000\n".getBytes());
		System.setProperty("agent.conf", dir.resolve("agentd.properties").toString());
		List<URL> urls = new ArrayList<>();
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			urls.add(new File(path).toURI().toURL());
		}
		if (job.getClassLoader() instanceof URLClassLoader) {
			urls.addAll(Arrays.asList(((URLClassLoader) job.getClassLoader()).getURLs()));
		}
		// left open: the agent's threads may still load from it
		URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
		try {
			((Consumer<String>) loader.loadClass(job.getName()).getDeclaredConstructor().newInstance()).accept(arg);
		} finally {
			System.clearProperty("agent.conf");
		}
	}

	public static class Job implements Consumer<String> {
		@Override
		public void accept(String url) {
			try {
				run(url);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}

		private void run(String url) throws Exception {
			Map<String, String> params = Collections.singletonMap("name", "agent");
			Map<String, Object> signed = AgentHttpRequestUtil.request(url + "/signed", params, null, false, true).getMap();
			assertEquals("POST name=agent", signed.get("post"));
			assertEquals(Boolean.TRUE, signed.get("signed"));
			assertEquals("third", AgentHttpRequestUtil.request(url + "/flaky", params, null, true, false).getAsString("n"));
			assertEquals(HttpReqException.class,
					assertThrows(HttpReqException.class, () -> AgentHttpRequestUtil.request(url + "/down", params, null, true, false)).getClass());
			assertThrows(HttpReqInvalidResponseException.class, () -> AgentHttpRequestUtil.request(url + "/text", params, null, false, false));
			assertThrows(HttpReqNetworkException.class, () -> AgentHttpRequestUtil.request(url + "/slow", params, null, false, false));
		}
	}
}

package com.zentario.gateway;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The appManager identity (or the one a -Dgateway.identity in jvmArgs names) started as a user
 * starts it, in its own JVM, with a home folder of its own. Its console output is kept in out.log
 * under the home folder.
 */
public class GatewayProcess implements AutoCloseable {
	public final File home;
	public final int port;
	public final Process process;

	public GatewayProcess(Path dir, String endpointProperties, String... jvmArgs) throws Exception {
		this(dir, freePort(), endpointProperties, jvmArgs);
	}

	public GatewayProcess(Path dir, int port, String endpointProperties, String... jvmArgs) throws Exception {
		this.home = dir.toFile();
		this.port = port;
		File conf = new File(home, "conf");
		conf.mkdirs();
		Files.writeString(conf.toPath().resolve("hostVersion"), "2.0\n");
		Files.writeString(conf.toPath().resolve("logback.xml"), "<configuration><appender name='C' class='ch.qos.logback.core.ConsoleAppender'>"
				+ "<encoder><pattern>%-5level %logger{0} - %msg%n</pattern></encoder></appender>"
				+ "<logger name='com.zentario.gateway' level='DEBUG'/><root level='INFO'><appender-ref ref='C'/></root></configuration>");
		if (endpointProperties != null) {
			Files.writeString(conf.toPath().resolve("endpoint.properties"), endpointProperties);
		}
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				classPath(), "-Dgateway.identity=appManager", "-DcloudGateway.home=" + home,
				"-DappManager.port=" + port, "-Dzentario.testenv=true"));
		cmd.addAll(Arrays.asList(jvmArgs));
		cmd.add("com.zentario.gateway.Application");
		process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "out.log")).start();
	}

	/** The test's class path, also when a launcher loads the tests in a class loader of its own. */
	public static String classPath() {
		String path = System.getProperty("java.class.path");
		ClassLoader loader = GatewayProcess.class.getClassLoader();
		if (loader instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) loader).getURLs()) {
				path = new File(url.getPath()) + File.pathSeparator + path;
			}
		}
		return path;
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public String output() throws Exception {
		return new String(Files.readAllBytes(new File(home, "out.log").toPath()), StandardCharsets.UTF_8);
	}

	/** What the gateway saved in conf/endpoint.properties. */
	public String saved(String key) {
		Properties props = new Properties();
		File file = new File(home, "conf/endpoint.properties");
		if (file.exists()) {
			try (Reader in = Files.newBufferedReader(file.toPath())) {
				props.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return props.getProperty(key);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	public void await(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(100);
		}
		fail("no " + what + " in 30 s:\n" + output());
	}

	public void awaitOutput(String text) throws Exception {
		await(text, () -> {
			try {
				return output().contains(text);
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Stops it as the system does, by SIGTERM. */
	public int stop() throws Exception {
		process.destroy();
		if (!process.waitFor(20, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		return process.waitFor();
	}

	@Override
	public void close() throws Exception {
		if (process.isAlive()) {
			stop();
		}
	}
}

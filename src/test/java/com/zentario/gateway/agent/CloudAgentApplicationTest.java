package com.zentario.gateway.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudAgentApplicationTest {
	@TempDir
	Path home;

	private String output() throws Exception {
		return new String(Files.readAllBytes(home.resolve("out.log")), StandardCharsets.UTF_8);
	}

	private void await(String text) throws Exception {
		for (int i = 0; i < 300 && !output().contains(text); i++) {
			Thread.sleep(100);
		}
		if (!output().contains(text)) {
			fail("no " + text + " in 30 s:\n" + output());
		}
	}

	/** Started as a user starts it, with the agent's home as shipped; stopped by SIGTERM. */
	@Test
	void agentIdentityStartsAndStopsCleanly() throws Exception {
		for (String file : new String[] { "conf/agentd.properties", "conf/agentd-user-default.properties", "data/agentd-user.properties" }) {
			Files.createDirectories(home.resolve(file).getParent());
			Files.copy(Paths.get("home/agent", file), home.resolve(file));
		}
		File jreBak = home.resolve("jre.bak/bin").toFile();
		jreBak.mkdirs();
		StringBuilder cp = new StringBuilder(System.getProperty("java.class.path"));
		if (getClass().getClassLoader() instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) getClass().getClassLoader()).getURLs()) {
				cp.append(File.pathSeparator).append(url.getPath());
			}
		}
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp.toString(),
				"-Dgateway.identity=agent", "-DcloudGateway.home=" + home, "com.zentario.gateway.Application").redirectErrorStream(true)
				.redirectOutput(home.resolve("out.log").toFile()).start();
		try {
			await("starting gateway component upgradeCleanupService");
			await("started Application");
			await("cleanup path " + jreBak.getParent() + " result true");
			assertFalse(output().contains("ERROR"), output());
			assertFalse(output().contains("appManager"), output());
			process.destroy();
			assertTrue(process.waitFor(20, TimeUnit.SECONDS), output());
			await("stopped com.zentario.gateway.GatewayWiringService");
		} finally {
			process.destroyForcibly();
		}
	}
}

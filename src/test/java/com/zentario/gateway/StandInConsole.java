package com.zentario.gateway;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The management-server stand-in started by its main, as the README starts it, in its own JVM and
 * driven through its console: lines typed in, its printed answers read back.
 */
public class StandInConsole implements AutoCloseable {
	public final int port;
	private final Process process;
	private final Writer console;
	private final StringBuffer out = new StringBuffer();
	/** where the next await starts reading */
	private int read;

	/** args after the port: [gatewayUrl|- [downloadDir]]; jvmArgs such as -Dstandin.transit=... */
	public StandInConsole(File dir, List<String> jvmArgs, String... args) throws Exception {
		port = GatewayProcess.freePort();
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", GatewayProcess.classPath()));
		cmd.addAll(jvmArgs);
		cmd.add("com.zentario.standin.manager.ManagerStandIn");
		cmd.add(String.valueOf(port));
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				byte[] b = new byte[4096];
				for (int n; (n = in.read(b)) > 0; ) {
					out.append(new String(b, 0, n, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				// ended
			}
		});
		reader.setDaemon(true);
		reader.start();
		await("management stand-in on");
	}

	public void type(String line) throws Exception {
		console.write(line + "\n");
		console.flush();
	}

	/**
	 * Waits up to 30 s for the pattern in what was printed since the last match; returns its first
	 * group, or the whole match.
	 */
	public String await(String regex) throws Exception {
		return await(regex, 30);
	}

	public String await(String regex, int seconds) throws Exception {
		Pattern pattern = Pattern.compile(regex);
		for (int i = 0; i < seconds * 10; i++) {
			Matcher m = pattern.matcher(out.substring(read));
			if (m.find()) {
				read += m.end();
				return m.groupCount() > 0 ? m.group(1) : m.group();
			}
			Thread.sleep(100);
		}
		fail("no '" + regex + "' from the stand-in:\n" + out);
		return null;
	}

	/**
	 * The proxy identity started against this stand-in, with its home in dir/proxy, once it has
	 * connected; its listeners on free ports but those that jvmArgs set.
	 */
	public GatewayProcess startProxy(Path dir, String... jvmArgs) throws Exception {
		List<String> args = new ArrayList<>(Collections.singletonList("-Dgateway.identity=proxy"));
		for (String listener : new String[] {"websocket.port", "ssh.port", "vnc.port", "ftp.port", "ftp.sslPort", "rdp.port"}) {
			args.add("-Dproxy." + listener + "=" + GatewayProcess.freePort());
		}
		args.add("-Dproxy.ftp.passivePorts=0");
		args.addAll(Arrays.asList(jvmArgs));
		GatewayProcess proxy = new GatewayProcess(dir.resolve("proxy"), "identifier=proxy-1\nendpoints=127.0.0.1:" + port + "\n",
				args.toArray(new String[0]));
		try {
			await("gateway proxy-1 connected \\(proxy\\)");
		} catch (Throwable t) {
			proxy.close();
			throw t;
		}
		return proxy;
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}

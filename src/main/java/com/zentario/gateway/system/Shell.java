package com.zentario.gateway.system;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a local command and waits for it. Output goes to the log; the result is the exit code, or -1
 * when the command cannot be started.
 */
public class Shell {
	private static final Logger log = LoggerFactory.getLogger(Shell.class);

	public static int exec(String[] cmd) {
		return exec(cmd, null);
	}

	/**
	 * Secrets go in env, so they stay out of the command line and the log.
	 */
	public static int exec(String[] cmd, Map<String, String> env) {
		log.info("exec {}", Arrays.asList(cmd));
		try {
			ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
			if (env != null) {
				builder.environment().putAll(env);
			}
			Process process = builder.start();
			process.getOutputStream().close();
			String output = new String(process.getInputStream().readAllBytes()).trim();
			int code = process.waitFor();
			log.info("exec {} exit {} {}", cmd[0], code, output);
			return code;
		} catch (Exception e) {
			log.error("exec {} fail : {}", Arrays.asList(cmd), e.toString());
			return -1;
		}
	}
}

package com.zentario.common.util;

import com.zentario.common.service.ExecuteResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Runs external commands.
 */
public class ExecuteUtil {

	private static final Logger log = LoggerFactory.getLogger(ExecuteUtil.class);

	private ExecuteUtil() {
	}

	/**
	 * Runs the command and waits up to timeoutMs for it. The result holds the exit code and the
	 * output (standard output and error together, in the platform charset). A command that cannot
	 * start, or is killed at the timeout, gives exit code -1.
	 */
	public static ExecuteResult executeCommand(String[] command, long timeoutMs) {
		Process process;
		try {
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
		} catch (IOException e) {
			log.error("error executing {}", Arrays.toString(command), e);
			return new ExecuteResult(-1, e.getMessage());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try (InputStream in = process.getInputStream()) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					synchronized (out) {
						out.write(buf, 0, n);
					}
				}
			} catch (IOException e) {
				// the process ended or was killed
			}
		}, "ExecuteUtil-reader");
		reader.setDaemon(true);
		reader.start();
		int exitCode;
		try {
			if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
				exitCode = process.exitValue();
			} else {
				log.error("command {} timed out after {} ms", Arrays.toString(command), timeoutMs);
				process.destroyForcibly();
				exitCode = -1;
			}
			reader.join(1000);
		} catch (InterruptedException e) {
			process.destroyForcibly();
			Thread.currentThread().interrupt();
			exitCode = -1;
		}
		synchronized (out) {
			return new ExecuteResult(exitCode, new String(out.toByteArray(), Charset.defaultCharset()));
		}
	}
}

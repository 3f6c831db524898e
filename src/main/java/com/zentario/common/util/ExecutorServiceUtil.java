package com.zentario.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorServiceUtil {

	private ExecutorServiceUtil() {
	}

	/**
	 * Stops taking tasks and waits up to timeoutMs for the running ones; then interrupts what is
	 * left and waits up to timeoutMs again. True when the executor has terminated.
	 */
	public static boolean shutdownAndAwaitTermination(ExecutorService executor, long timeoutMs) {
		executor.shutdown();
		try {
			if (!executor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS)) {
				executor.shutdownNow();
				return executor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
			}
			return true;
		} catch (InterruptedException e) {
			executor.shutdownNow();
			Thread.currentThread().interrupt();
			return false;
		}
	}
}

package com.zentario.common.util;

import java.lang.management.ManagementFactory;

public class OsUtil {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	private OsUtil() {
	}

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isMac() {
		return OS_NAME.startsWith("mac");
	}

	/**
	 * True on a 64-bit JVM or machine.
	 */
	public static boolean isArch64() {
		String model = System.getProperty("sun.arch.data.model");
		if (model != null) {
			return "64".equals(model);
		}
		return System.getProperty("os.arch", "").contains("64");
	}

	/**
	 * The id of this process.
	 */
	public static long getProcessId() {
		try {
			return ProcessHandle.current().pid();
		} catch (UnsupportedOperationException e) {
			String name = ManagementFactory.getRuntimeMXBean().getName();
			return Long.parseLong(name.substring(0, name.indexOf('@')));
		}
	}
}

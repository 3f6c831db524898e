package com.soldazo.cloudsoft.agent.common.util;

import com.zentario.common.util.OsUtil;

/**
 * The operating system the agent runs on, from the os.name and os.version system properties.
 */
public class OSUtil {

	public static boolean isWindows() {
		return OsUtil.isWindows();
	}

	public static boolean isMac() {
		return OsUtil.isMac();
	}

	/**
	 * Linux and the other Unix systems, Mac OS X aside.
	 */
	public static boolean isUnix() {
		String os = System.getProperty("os.name", "").toLowerCase();
		return !isMac() && (os.contains("nix") || os.contains("nux") || os.contains("aix") || os.contains("bsd")
				|| os.contains("sunos") || os.contains("hp-ux"));
	}

	/**
	 * Windows later than XP (Windows NT 5.x), e.g. Vista (6.0) and Windows 10 (10.0).
	 */
	public static boolean isWinHighThanXp() {
		if (!isWindows()) {
			return false;
		}
		String version = System.getProperty("os.version", "");
		try {
			return Integer.parseInt(version.split("\\.")[0]) > 5;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}

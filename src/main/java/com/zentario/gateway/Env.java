package com.zentario.gateway;

import com.zentario.common.util.Dict;
import com.zentario.common.util.Dicts;
import com.zentario.common.util.OsUtil;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide static state. The context map is a plain HashMap without synchronization.
 */
public class Env {
	private static Map<String, Object> context = new HashMap<>();
	private static File homeDir;
	private static boolean testEnv;
	
	static {
		String home = System.getProperty("cloudGateway.home");

		// Without the property, home is two levels above applicationContext.xml or above its jar,
		// e.g. /opt/gw/lib/gw.jar gives /opt/gw.
		if (home == null) {
			URL url = Env.class.getClassLoader().getResource("applicationContext.xml");
			try {
				File file;
				URLConnection conn = url.openConnection();
				if (conn instanceof JarURLConnection) {
					file = new File(((JarURLConnection) conn).getJarFile().getName()).getParentFile().getParentFile();
				} else {
					file = new File(url.toURI().getPath()).getParentFile().getParentFile();
				}
				homeDir = file;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			testEnv = false;
		} else {
			// testEnv is true exactly when cloudGateway.home was set before this class loaded.
			testEnv = true;
			homeDir = new File(home);
		}
	}

	public static File getRelative(String name) {
		return new File(getHomeDir(), name);
	}

	public static File getHomeDir() {
		return homeDir;
	}

	public static boolean isTestEnv() {
		return testEnv;
	}

	/**
	 * Returns an absolute path, or null if nothing exists. On 64-bit Windows "x" tries win64/x,
	 * win64/x.exe, win32/x, then win32/x.exe.
	 */
	public static String getToolScript(String tool) {
		File scriptFile = null;

		if (OsUtil.isWindows()) {
			scriptFile = getRelative("tools/win64/" + tool);
			if (OsUtil.isArch64() && !scriptFile.exists() && !tool.endsWith(".exe")) {
				scriptFile = getRelative("tools/win64/" + tool + ".exe");
			}
			if (!scriptFile.exists()) {
				scriptFile = getRelative("tools/win32/" + tool);
				if (!scriptFile.exists() && !tool.endsWith(".exe")) {
					scriptFile = getRelative("tools/win32/" + tool + ".exe");
				}
			}
		} else if (OsUtil.isMac()) {
			if (OsUtil.isArch64()) {
				scriptFile = getRelative("tools/macosx64/" + tool);
			} else {
				scriptFile = getRelative("tools/linux32/" + tool);
			}
		} else {
			if (OsUtil.isArch64()) {
				scriptFile = getRelative("tools/linux64/" + tool);
			} else {
				scriptFile = getRelative("tools/linux32/" + tool);
			}
			if (!scriptFile.exists()) {
				scriptFile = getRelative("tools/linux/" + tool);
			}
		}

		if (scriptFile != null && scriptFile.exists()) {
			return scriptFile.getAbsolutePath();
		}

		return null;
	}

	public static void addContext(String key, Object value) {
		context.put(key, value);
	}

	/**
	 * The cast is unchecked, so a wrong T fails at the caller with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getContext(String key) {
		return (T) context.get(key);
	}

	public static Dict context() {
		return Dicts.fromMap(context);
	}
}

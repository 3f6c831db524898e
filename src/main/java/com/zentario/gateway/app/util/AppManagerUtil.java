package com.zentario.gateway.app.util;

import com.zentario.common.util.OsUtil;
import com.zentario.common.util.StringUtil;
import com.zentario.gateway.system.Shell;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local Windows accounts of the RemoteApp host, through PowerShell and net.exe. User name and
 * password go to the command in the environment variables AM_USER and AM_PASS.
 */
public class AppManagerUtil {
	private static final Logger log = LoggerFactory.getLogger(AppManagerUtil.class);

	/** Remote Desktop Users, by its SID, as the name depends on the system language. */
	private static final String ADD_USER = "net user $env:AM_USER $env:AM_PASS /add /expires:never /passwordchg:no;"
			+ " if ($LASTEXITCODE -ne 0) { exit $LASTEXITCODE };"
			+ " $g = (New-Object Security.Principal.SecurityIdentifier('S-1-5-32-555')).Translate([Security.Principal.NTAccount]).Value.Split('\\')[1];"
			+ " net localgroup $g $env:AM_USER /add; exit $LASTEXITCODE";
	private static final String DELETE_USER = "net user $env:AM_USER /delete; exit $LASTEXITCODE";
	private static final String SET_PASSWORD = "net user $env:AM_USER $env:AM_PASS; exit $LASTEXITCODE";
	private static final String CHECK_PASSWORD = "Add-Type -AssemblyName System.DirectoryServices.AccountManagement;"
			+ " $c = New-Object System.DirectoryServices.AccountManagement.PrincipalContext('Machine');"
			+ " if ($c.ValidateCredentials($env:AM_USER, $env:AM_PASS)) { exit 0 } else { exit 1 }";

	private static boolean powershell(String script, String username, String password) {
		if (!OsUtil.isWindows()) {
			log.error("local windows accounts are not available on {}", System.getProperty("os.name"));
			return false;
		}
		Map<String, String> env = new HashMap<>();
		env.put("AM_USER", username);
		if (password != null) {
			env.put("AM_PASS", password);
		}
		return Shell.exec(new String[] { "powershell", "-NoProfile", "-NonInteractive", "-Command", script }, env) == 0;
	}

	public static boolean createUser(String username, String password) {
		return powershell(ADD_USER, username, password);
	}

	public static void removeUser(List users) {
		for (Object user : users) {
			powershell(DELETE_USER, String.valueOf(user), null);
		}
	}

	public static boolean changePassword(String username, String oldPassword, String password) {
		return checkWindowsIdentify(username, oldPassword) && powershell(SET_PASSWORD, username, password);
	}

	/**
	 * Whether the password is the one of the local account. Off Windows, the development start
	 * (zentario.testenv=true, as TestAppManager sets) accepts any non-empty password.
	 */
	public static boolean checkWindowsIdentify(String username, String password) {
		if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
			return false;
		}
		if (!OsUtil.isWindows() && Boolean.getBoolean("zentario.testenv")) {
			log.warn("test env: windows identify of {} not checked", username);
			return true;
		}
		return powershell(CHECK_PASSWORD, username, password);
	}

	public static boolean isExecuteFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		if (OsUtil.isWindows()) {
			String name = file.getName().toLowerCase();
			return name.endsWith(".exe") || name.endsWith(".bat") || name.endsWith(".cmd") || name.endsWith(".com");
		}
		return file.canExecute();
	}
}

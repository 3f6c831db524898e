/*
 * Static accessors for the agent's settings, which come from three property files: a per-install
 * user file, a shipped defaults file used when the user value is empty, and a config file in a
 * hidden directory under the user's home, created on demand. Every lookup fetches its file through
 * AgentProperties.getInstance. The one-argument home lookup falls back to the user and default
 * chain, and typed getters fall back to a caller-supplied default. Writers rewrite a single file
 * through PropertiesUtil, then call AgentProperties.reloadAll so later reads see the new values.
 */
package com.soldazo.cloudsoft.agent.common.properties;

import com.zentario.common.util.AdvancedProperties;
import com.zentario.common.util.PropertiesUtil;
import com.zentario.common.util.StringUtil;
import com.soldazo.cloudsoft.agent.AgentProperties;
import com.soldazo.cloudsoft.agent.common.util.AgentHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AgentdPropertiesHelper {
	/**
	 * Relative path. Writers resolve it with AgentHelper.getCanonicalPath and refuse to run if the
	 * file is not already there.
	 */
	private static final String  AGENTD_USER_PROPS 		= "data/agentd-user.properties";
	private static final String  YDW_HOME_PROPS 		= "config.properties";
	private static final String  YDW_HOME_DIR 			= ".YiDaiWeiZhuShou";

	private static final String AGENTD_USER_PROPS_DEFAULT = "conf/agentd-user-default.properties";
	
	//portal host key
	private static final String PORTAL_HOST = "portalReqPrefix";
	//agent port key
	private static final String CONSOLE_PORT = "agentconsole.port";
	private static final String TRAY_PORT = "agenttray.port";
	private static final String AGENT_HTTP_TUNNELING = "httpTunneling";
	//jwt token
	private static final String LOGIN_JWT = "loginJwt";
	//vnc password
	private static final String VNC_PASSWORD = "vncPassword";
	//auto-start option of tunnel service
	private static final String TUNNEL_SERVICE_AUTO_START = "tunnelServiceAutoStart";
	private static final String AUTO_START_AGENT_SERVICES = "agentAutoStart";
	private static final String ALLOW_EXTERNAL_ACCESS = "allowExternalAccess";
	private static final String TUNNEL_SERVER_PORT = "tunnelServerPort";
	
	/**
	 * Fallback ports, used when the key is empty or its text does not parse as an integer.
	 */
	private static int defaultConsolePort = 9999; 
	private static int defaultTrayPort = 61785; 
	
	private static final int DEFAULT_MAX_SUBNET_COUNT = 5;
	/**
	 * 24 * 60 / 3 = 480 minutes, which is three scans a day.
	 */
	private static final int DEFAULT_PORTSCAN_INTERVAL_MINUTES = 24 * 60 / 3;
	
	/**
	 * Shipped defaults, consulted only when the user file gives an empty value.
	 */
	private static AdvancedProperties getDefaultUserConfig() {
		return AgentProperties.getInstance(AGENTD_USER_PROPS_DEFAULT);
	}
	
	public static AdvancedProperties getUserConfig() {
		return AgentProperties.getInstance(AGENTD_USER_PROPS); 
	}
	
	/**
	 * <p>
	 * get yidaiwei home directory, creating it if missing;
	 * </p>
	 * 
	 * @return yidaiwei home dir
	 */
	public static File getYdwHomeDir() {
		File ydwHomeDir = new File(System.getProperty("user.home"),
				YDW_HOME_DIR);
		if (!ydwHomeDir.exists()) {
			// The result of mkdirs is ignored because the directory and writability check below
			// catches any failure.
			ydwHomeDir.mkdirs();
		}

		if (ydwHomeDir.isDirectory() && ydwHomeDir.canWrite()) {
			// Rebuilt from the absolute path, so callers get an absolute File whatever form
			// user.home takes.
			return new File(ydwHomeDir.getAbsolutePath());
		} else {
			throw new RuntimeException(
					"Can not access YiDaiWei home directory : "
							+ ydwHomeDir.getAbsolutePath());
		}
	}
	
	/**
	 * <p>
	 * get yidaiwei config path
	 * </p>
	 * 
	 * @return yidaiwei config path
	 */
	public static String getYdwHomeConfigPath() {
		// May throw RuntimeException if the home directory cannot be made or written.
		File homeDir = getYdwHomeDir();
		File configProps = new File(homeDir, YDW_HOME_PROPS);
		if(!configProps.exists()){
			try {
				// An empty file is created so the properties loader always has a file to open. A
				// false return is treated the same as an IOException.
				boolean created = configProps.createNewFile();
				if(!created){
					throw new RuntimeException("can not create home config file " + configProps);
				}
			} catch (IOException e) {
				throw new RuntimeException("can not create home config file " + configProps);
			}
		}
		return configProps.getAbsolutePath();
	}
	
	public static AdvancedProperties getHomeConfig() {
		return AgentProperties.getInstance(getYdwHomeConfigPath());
	}
	
	public static String getConfig(String key) {
		// Only an empty value, as StringUtil.isEmpty judges it, triggers the defaults lookup. A
		// non-empty user value always wins.
		String value = getUserConfig().getAsString(key);
		if (StringUtil.isEmpty(value)) {
			value = getDefaultUserConfig().getAsString(key);
		}
		return value;
	}
	
	public static String getHomeConfig(String key) {
		// The full chain for this overload is home file, then user file, then defaults file.
		String value = getHomeConfig().getAsString(key);
		if (StringUtil.isEmpty(value)) {
			value = getConfig(key);
		}
		return value;
	}
	
	public static String getHomeConfig(String key, String defaultValue) {
		// Unlike the one-argument form, this never consults the user or defaults files, only the
		// given default.
		String value = getHomeConfig().getAsString(key);
		if (StringUtil.isEmpty(value)) {
			value = defaultValue;
		}
		return value;
	}
	
	public static boolean getHomeConfigAsBool(String key, boolean defaultValue) {
		String value = getHomeConfig().getAsString(key);
		if (StringUtil.isEmpty(value)) {
			return defaultValue;
		}else{
			// Boolean.valueOf yields true only for "true" in any case. For example, "yes" gives
			// false, not defaultValue.
			return Boolean.valueOf(value);
		}
	}
	
	public static int getConfigAsInt(String key, int defaultValue) {
		String str = getConfig(key);
		if (!StringUtil.isEmpty(str)) {
			try {
				// Unparsable text is swallowed. For example, "99x" returns defaultValue.
				return Integer.parseInt(str);
			} catch (NumberFormatException e) {}
		}

		return defaultValue;
	}
	
	public static boolean getConfigAsBool(String key, boolean defaultValue) {
		String str = getConfig(key);
		if (!StringUtil.isEmpty(str)) {
			try {
				// parseBoolean does not throw, so non-empty text other than "true" returns false
				// rather than defaultValue. For example, "1" gives false.
				return Boolean.parseBoolean(str);
			} catch (Exception e) {}
		}
		return defaultValue;
	}
	
	public static void setPortalHost(String portalReqPrefix) throws PropertiesException {
		updateProperties(PORTAL_HOST, portalReqPrefix);
	}

	public static String getPortalHost() {
		return getConfig(PORTAL_HOST);
	}
	
	public static int getMaxSubnetCount() {
		return getConfigAsInt("max_subnet_count", DEFAULT_MAX_SUBNET_COUNT);
	}
	
	public static int getPortscanIntervalMinutes() {
		return getConfigAsInt("portscan_interval_minutes", DEFAULT_PORTSCAN_INTERVAL_MINUTES);
	}
	
	public static int getRefreshSessionInterval() {
		// The setting is in seconds and converted to milliseconds. The default of 10 gives 10000.
		return 1000 * getConfigAsInt("refresh_session_interval", 10);
	}
	
	public static void setLoginJwt(String jwt) throws PropertiesException {
		updateProperties(LOGIN_JWT, jwt);
	}
	
	public static String getLoginJwt() {
		return getConfig(LOGIN_JWT);
	}
	
	public static void setVncPassword(String password) throws PropertiesException {
		updateProperties(VNC_PASSWORD, password);
	}
	
	public static void updateProperties(Map<String, Object> properties) throws PropertiesException {
		// The user file must already exist. Unlike the home config, writes never create it.
		File f = new File(AgentHelper.getCanonicalPath(AGENTD_USER_PROPS));
		if (!f.exists()){
			throw new PropertiesException("can not read " + AGENTD_USER_PROPS + " file. ");
		}
		
		try {
			PropertiesUtil.updateProperties(AgentHelper.getCanonicalPath(AGENTD_USER_PROPS), properties);
			// Reloading makes cached instances reread the file, so the getters above see the
			// update.
			AgentProperties.reloadAll();
		} catch (Exception e) {
			throw new PropertiesException("can not update " + AGENTD_USER_PROPS + " file. ", e);
		}
	}
	
	public static void updateHomeProperties(Map<String, Object> properties) throws PropertiesException {
		try {
			// getYdwHomeConfigPath creates the home file if it is missing, so this path has no
			// existence check.
			PropertiesUtil.updateProperties(getYdwHomeConfigPath(), properties);
			AgentProperties.reloadAll();
		} catch (Exception e) {
			throw new PropertiesException("can not update " + AGENTD_USER_PROPS + " file. ", e);
		}
	}
	
	public static void updateHomeProperty(String key, String value) throws PropertiesException {
		try {
			PropertiesUtil.updateProperties(getYdwHomeConfigPath(), key, value);
			AgentProperties.reloadAll();
		} catch (Exception e) {
			throw new PropertiesException("can not update " + AGENTD_USER_PROPS + " file. ", e);
		}
	}
	
	@Deprecated
	public static void setConnectRetryParameter(int connectRetryInterval, int connectRetryCount) throws PropertiesException {
		// The interval is raised to a minimum of 3, so 1 becomes 3. The count is stored unchecked.
		if (connectRetryInterval < 3)
			connectRetryInterval = 3;
		Map<String, Object> properties = new HashMap<String, Object>(2);
		properties.put("connectRetryInterval", String.valueOf(connectRetryInterval));
		properties.put("connectRetryCount", String.valueOf(connectRetryCount));
		updateProperties(properties);
	}
	
	public static int getConsolePort() {
		return getConfigAsInt(CONSOLE_PORT, defaultConsolePort);
	}
	
	public static String getAgentAddress() {
		return "127.0.0.1:" + getConsolePort();
	}
	
	public static void setConsolePort(int port) throws PropertiesException {
		updateProperties(CONSOLE_PORT, String.valueOf(port));
	}
	
	public static int getAgenttrayPort() {
		return getConfigAsInt(TRAY_PORT, defaultTrayPort);
	}
	
	public static void setAgenttrayPort(int port) throws PropertiesException {
		updateProperties(TRAY_PORT, String.valueOf(port));
	}
	
	public static void updateProperties(String key, String value) throws PropertiesException {
		File f = new File(AgentHelper.getCanonicalPath(AGENTD_USER_PROPS));
		if (!f.exists()){
			throw new PropertiesException("can not read " + AGENTD_USER_PROPS + " file. ");
		}
		
		try {
			PropertiesUtil.updateProperties(AgentHelper.getCanonicalPath(AGENTD_USER_PROPS), key, value);
			AgentProperties.reloadAll();
		} catch (Exception e) {
			throw new PropertiesException("can not update " + AGENTD_USER_PROPS + " file. ", e);
		}
	}
	
	//update auto start config
	public static void setAutoStartAgentService(Boolean autoStartAgentService) throws PropertiesException {
		// A null argument throws NullPointerException before anything is written. The same applies
		// to the other Boolean setters.
		updateProperties(AUTO_START_AGENT_SERVICES, autoStartAgentService.toString());
	}
	
	public static boolean getAutoStartAgentService() {
		// An absent key gives Boolean.valueOf(null), which is false.
		return Boolean.valueOf(getConfig(AUTO_START_AGENT_SERVICES));
	}

	//update http tunnel config
	public static void setOverHttp(Boolean overHttp) throws PropertiesException {
		updateProperties(AGENT_HTTP_TUNNELING, overHttp.toString());
	}
	
	public static boolean getOverHttp() {
		return Boolean.valueOf(getConfig(AGENT_HTTP_TUNNELING));
	}
	
	//update tunnel auto start config
	public static void setTunnelServiceAutoStart(Boolean autoStart) throws PropertiesException {
		updateProperties(TUNNEL_SERVICE_AUTO_START, autoStart.toString());
	}
	
	public static boolean getTunnelServiceAutoStart() {
		return Boolean.valueOf(getConfig(TUNNEL_SERVICE_AUTO_START));
	}
	
	public static String getConsoleURL() {
		String consoleURL = AgentProperties.getInstance().getAsString("agentconsole.url");
		String consoleport = String.valueOf(getConsolePort());
		// The URL template comes from the main agent properties. Its literal port placeholder is
		// replaced with the effective console port, for example 9999.
		return consoleURL.replace("${agentconsole.port}", consoleport);
	}
	
	public static String getConsoleShellPath() {
		// Read from the main agent properties, not the user file, with "bin/shell.exe" as the
		// fallback.
		return AgentProperties.getInstance().getAsString("agentconsole.shellpath", "bin/shell.exe");
	}
	
	//update allow external access config
	public static void setAllowExternalAccess(Boolean allowExternalAccess) throws PropertiesException {
		updateProperties(ALLOW_EXTERNAL_ACCESS, allowExternalAccess.toString());
	}
	
	public static boolean getAllowExternalAccess() {
		return Boolean.valueOf(getConfig(ALLOW_EXTERNAL_ACCESS));
	}
}

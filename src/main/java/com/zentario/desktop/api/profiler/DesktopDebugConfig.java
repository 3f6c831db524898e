package com.zentario.desktop.api.profiler;

import java.io.Serializable;

/**
 * A debug desktop: the target to connect to and the recording to replay, read from JSON.
 */
public class DesktopDebugConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private boolean enabled;
	private String deskProtocol;
	private String host;
	private Integer port;
	private String username;
	private String password;
	private String proxyHost;
	private Integer proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	private String cmdRecordFile;
	private int roundCount = 4;
	private float simulateSpeed = 1f;
	private boolean simulateTime = true;
	private boolean checkPointEnabled;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDeskProtocol() {
		return deskProtocol;
	}

	public void setDeskProtocol(String deskProtocol) {
		this.deskProtocol = deskProtocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public Integer getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(Integer proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUsername() {
		return proxyUsername;
	}

	public void setProxyUsername(String proxyUsername) {
		this.proxyUsername = proxyUsername;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public String getCmdRecordFile() {
		return cmdRecordFile;
	}

	public void setCmdRecordFile(String cmdRecordFile) {
		this.cmdRecordFile = cmdRecordFile;
	}

	public int getRoundCount() {
		return roundCount;
	}

	public void setRoundCount(int roundCount) {
		this.roundCount = roundCount;
	}

	public float getSimulateSpeed() {
		return simulateSpeed;
	}

	public void setSimulateSpeed(float simulateSpeed) {
		this.simulateSpeed = simulateSpeed;
	}

	public boolean isSimulateTime() {
		return simulateTime;
	}

	public void setSimulateTime(boolean simulateTime) {
		this.simulateTime = simulateTime;
	}

	public boolean isCheckPointEnabled() {
		return checkPointEnabled;
	}

	public void setCheckPointEnabled(boolean checkPointEnabled) {
		this.checkPointEnabled = checkPointEnabled;
	}
}

package com.soldazo.socks;

/**
 * Settings of the SOCKS5 server. With a username set, clients must log in with it and the
 * password; otherwise no login is asked. The terminate timeout is in milliseconds.
 */
public class Socks5Config {
	private String bindAddress;
	private int bindPort = 1080;
	private int adaptiveReceiveBufferMinSize = 64;
	private int adaptiveReceiveBufferIniSize = 16 * 1024;
	private int adaptiveReceiveBufferMaxSize = 64 * 1024;
	private long terminateTimeout = 5000;
	private int connectTimeout = 10000;
	private String username;
	private String password;

	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public int getBindPort() {
		return bindPort;
	}

	public void setBindPort(int bindPort) {
		this.bindPort = bindPort;
	}

	public int getAdaptiveReceiveBufferMinSize() {
		return adaptiveReceiveBufferMinSize;
	}

	public int getAdaptiveReceiveBufferIniSize() {
		return adaptiveReceiveBufferIniSize;
	}

	public int getAdaptiveReceiveBufferMaxSize() {
		return adaptiveReceiveBufferMaxSize;
	}

	public long getTerminateTimeout() {
		return terminateTimeout;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

package com.zentario.stunnel;

/**
 * Settings shared by the tunnel server and client. Heartbeat interval and timeout are in seconds.
 */
public class TunnelConfig {
	private String host;
	private int port;
	private String contextPath;
	private EndpointAddress endpointAddress;
	private boolean heartbeat = false;
	private int heartbeatInterval = 10;
	private int heartbeatTimeout = 30;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public EndpointAddress getEndpointAddress() {
		return endpointAddress;
	}

	public void setEndpointAddress(EndpointAddress endpointAddress) {
		this.endpointAddress = endpointAddress;
	}

	public boolean isHeartbeat() {
		return heartbeat;
	}

	public void setHeartbeat(boolean heartbeat) {
		this.heartbeat = heartbeat;
	}

	public int getHeartbeatInterval() {
		return heartbeatInterval;
	}

	public void setHeartbeatInterval(int heartbeatInterval) {
		this.heartbeatInterval = heartbeatInterval;
	}

	public int getHeartbeatTimeout() {
		return heartbeatTimeout;
	}

	public void setHeartbeatTimeout(int heartbeatTimeout) {
		this.heartbeatTimeout = heartbeatTimeout;
	}
}

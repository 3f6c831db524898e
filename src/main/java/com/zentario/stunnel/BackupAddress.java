package com.zentario.stunnel;

import java.util.Objects;

/**
 * One server address a client may fail over to.
 */
public class BackupAddress {
	private String host;
	private int port;
	private boolean ssl;

	public BackupAddress(String host, int port, boolean ssl) {
		this.host = host;
		this.port = port;
		this.ssl = ssl;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public boolean isSsl() {
		return ssl;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof BackupAddress))
			return false;
		BackupAddress that = (BackupAddress) o;
		return port == that.port && ssl == that.ssl && Objects.equals(host, that.host);
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port, ssl);
	}

	@Override
	public String toString() {
		return (ssl ? "wss://" : "ws://") + host + ":" + port;
	}
}

package com.soldazo.rtunnel.client.protocol.r;

import com.soldazo.rtunnel.client.ClientConfig;

public class RClientPipeConfig extends ClientConfig {
	/**
	 * Both stay -1 until setForwardInfo is called.
	 */
	private int forwardPort = -1;
	private int forwardClientId = -1;
	private int forwardInfo;

	public RClientPipeConfig(ClientConfig clientConfig) {
		super(clientConfig);
	}

	public int getForwardClientId() {
		return forwardClientId;
	}

	public int getForwardInfo() {
		return forwardInfo;
	}

	// high 16 bits: port, low 16 bits: client id
	public void setForwardInfo(int forwardInfo) {
		this.forwardInfo = forwardInfo;
		// Unsigned shift, so the port is always 0..65535. For example, 0x1F900003 gives port 8080
		// and client id 3.
		this.forwardPort = forwardInfo >>> 16;
		this.forwardClientId = (forwardInfo & 0xFFFF);
	}

	@Override
	public int getForwardPort() {
		return forwardPort;
	}

}

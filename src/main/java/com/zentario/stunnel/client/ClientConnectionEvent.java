package com.zentario.stunnel.client;

import com.zentario.stunnel.EndpointAddress;

import io.netty.channel.Channel;

import java.net.SocketAddress;

/** The tunnel came up (authenticated) or went down. */
public class ClientConnectionEvent {
	private final Channel channel;
	private final boolean tunnelEstablished;
	private final EndpointAddress address;

	public ClientConnectionEvent(Channel channel, boolean tunnelEstablished) {
		this(channel, tunnelEstablished, null);
	}

	public ClientConnectionEvent(Channel channel, boolean tunnelEstablished, EndpointAddress address) {
		this.channel = channel;
		this.tunnelEstablished = tunnelEstablished;
		this.address = address;
	}

	public boolean isTunnelEstablished() {
		return tunnelEstablished;
	}

	/** The server's address, as the auth reply gave it. */
	public EndpointAddress getAddress() {
		return address;
	}

	public Channel getChannel() {
		return channel;
	}

	public SocketAddress getRemoteAddress() {
		return channel == null ? null : channel.remoteAddress();
	}
}

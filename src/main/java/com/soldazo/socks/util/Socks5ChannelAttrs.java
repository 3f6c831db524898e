package com.soldazo.socks.util;

/** Per-connection SOCKS5 state, kept as a channel attribute; starts at AUTH_METHOD. */
public class Socks5ChannelAttrs {
	private volatile Socks5Phase phase = Socks5Phase.AUTH_METHOD;

	public Socks5Phase getPhase() {
		return phase;
	}

	public void setPhase(Socks5Phase phase) {
		this.phase = phase;
	}
}

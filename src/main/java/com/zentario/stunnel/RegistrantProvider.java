package com.zentario.stunnel;

import io.netty.channel.Channel;

import java.util.Map;

/**
 * Client side of registration: supplies the Register packet's content and hears the outcome.
 */
public interface RegistrantProvider {
	Map<String, Object> provide();

	void onRegistered(RegisteredIdentity identity);

	void onRegisterFail(Channel channel, String msg);
}

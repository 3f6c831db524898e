package com.zentario.stunnel;

import io.netty.channel.Channel;

/**
 * Tells which addresses are served here and which channel leads to a target.
 */
public interface EndpointRouter {
	boolean accept(EndpointAddress address);

	boolean supportTarget(EndpointType targetType);

	EndpointAddress getEndpointAddress();

	Channel getChannel(EndpointAddress target);

	EndpointAddress getConnectedClientAddress4Remote(EndpointAddress remoteClientAddress);
}

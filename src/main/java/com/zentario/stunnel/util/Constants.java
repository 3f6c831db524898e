package com.zentario.stunnel.util;

import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.TunnelType;

import io.netty.util.AttributeKey;

/** Channel attributes of the tunnel. */
public class Constants {
	/** The connected client's address, set once by Auth or SetSourceAddress. */
	public static final AttributeKey<EndpointAddress> SOURCE_ADDRESS = AttributeKey.valueOf("stunnel.sourceAddress");
	/** The source of the Auth packet that passed. */
	public static final AttributeKey<EndpointAddress> ChannelSourceKey = AttributeKey.valueOf("stunnel.channelSource");
	public static final AttributeKey<Boolean> AuthenticatedKey = AttributeKey.valueOf("stunnel.authenticated");
	public static final AttributeKey<TunnelType> KEY_TUNNEL_TYPE = AttributeKey.valueOf("stunnel.tunnelType");
}

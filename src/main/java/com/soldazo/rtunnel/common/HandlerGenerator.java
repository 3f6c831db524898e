package com.soldazo.rtunnel.common;

import com.soldazo.cloudsoft.agent.AgentProperties;

import io.netty.channel.ChannelHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.logging.LoggingHandler;

import java.util.ArrayList;

/**
 * 管理common handler和自己的特殊handler生成，统一排版
 *
 */
public abstract class HandlerGenerator {

	protected final TunnelType type; //client和server

	/**
	 * Defaults come from AgentProperties when the object is built. The use* methods override them
	 * per instance.
	 */
	protected boolean ssl  = AgentProperties.getInstance().getAsBoolean("ssl", false);

	protected boolean compress  = AgentProperties.getInstance().getAsBoolean("compress", false);

	protected boolean logging = AgentProperties.getInstance().getAsBoolean("logging", false);

	protected boolean heartbeat = AgentProperties.getInstance().getAsBoolean("heartbeat", true);

	protected int heartbeatInterval = AgentProperties.getInstance().getAsInteger("heartbeatInterval", 2000);
	
	public HandlerGenerator(TunnelType type) {
		super();
		this.type = type;
	}

	public HandlerGenerator useHeartBeat(boolean useHeartBeat, int readTimeout, int writeTimeout) {
		this.heartbeat = useHeartBeat;
		this.heartbeatInterval = writeTimeout;
		this.heartbeatInterval = readTimeout;
		return this;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public HandlerGenerator useSsl(boolean isSsl) {
		this.ssl = isSsl;
		return this;
	}

	public HandlerGenerator useCompress(boolean useCompress) {
		this.compress = useCompress;
		return this;
	}

	public HandlerGenerator useLogging(boolean useLogging) {
		this.logging = useLogging;
		return this;
	}

	/**
	 * One LoggingHandler instance is shared by every pipeline that adds it.
	 */
	protected static final ChannelHandler LOGGING_HANDLER = new LoggingHandler();

	public abstract ArrayList<ChannelHandler> buildHandlerList(SocketChannel ch);
}

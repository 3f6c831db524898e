package com.soldazo.rtunnel.common;

import com.soldazo.cloudsoft.agent.AgentProperties;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

/*
 * 统一管理bootstrap的创建
 */
public class BootstrapFactory {
	/**
	 * Read once at class load, so later property changes are not seen. The defaults are 2000 ms,
	 * 32 KiB and 64 KiB.
	 */
	private static final int connectTimeout = AgentProperties.getInstance().getAsInteger("connectTimeout", 2000);
	private static final int writeBufferLowWaterMark = AgentProperties.getInstance().getAsInteger("writeBufferLowWaterMark", 32*1024);
	private static final int writeBufferHighWaterMark = AgentProperties.getInstance().getAsInteger("writeBufferHighWaterMark", 64 * 1024);
	
	private BootstrapFactory(){
		
	}

	public static Bootstrap client() {
		final Bootstrap bootstrap = new Bootstrap();
		bootstrap.channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.SO_KEEPALIVE, true)
				.option(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(writeBufferLowWaterMark, writeBufferHighWaterMark))
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeout);
		return bootstrap;
	}

	public static ServerBootstrap server() {
		final ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.channel(NioServerSocketChannel.class).childOption(ChannelOption.TCP_NODELAY, true)
				.childOption(ChannelOption.SO_KEEPALIVE, true)
				.childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(writeBufferLowWaterMark, writeBufferHighWaterMark))
				.option(ChannelOption.SO_REUSEADDR, true);
		return bootstrap;
	}

}

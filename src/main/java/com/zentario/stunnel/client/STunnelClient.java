/*
 * Opens one TCP connection from the tunnel client to the configured host and port through a Netty
 * Bootstrap, with TLS when the config asks for it and the channel pipeline built by
 * STunnelClientInitializer. A local bind address may be picked from the configured IP/port ranges
 * first. start() stores the channel and attaches a close listener that reports a disconnect to the
 * config's connection listener, then blocks until the connect finishes. sync(), stop() and
 * stopAsync() then wait on, close, or start closing that same channel.
 */
package com.zentario.stunnel.client;

import com.zentario.common.util.IpPortRange;
import com.zentario.common.util.NetUtil;
import com.zentario.common.util.StringUtil;
import com.zentario.stunnel.auth.SimpleHMACServiceService;
import com.zentario.stunnel.server.HttpAuthenticationHandler;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端简单启动类,负责启动STunnel连接
 */
public class STunnelClient {

	private Logger log = LoggerFactory.getLogger(STunnelClient.class);
	
	private ClientTunnelConfig config = null;
	private EventLoopGroup group;
	/**
	 * Volatile because start() sets it on one thread while getChannel(), stop() and stopAsync()
	 * may read it from others.
	 */
	private volatile Channel channel;

	public STunnelClient(ClientTunnelConfig tunnelConfig, EventLoopGroup wokerGroup) {
		this.config = tunnelConfig;
		this.group = wokerGroup;
	}

	public void start() throws Exception {
		final SslContext sslCtx;
		if (config.isSsl()) {
			sslCtx = SslContextBuilder.forClient().build();
		} else {
			sslCtx = null;
		}

		Bootstrap b = new Bootstrap();
		b.group(group).channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
				.option(ChannelOption.SO_KEEPALIVE, true)
				.option(ChannelOption.WRITE_BUFFER_WATER_MARK,new WriteBufferWaterMark(config.getWriteBufferLowWaterMark(),config.getWriteBufferHighWaterMark()))// 高低水位设置
				.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, config.getConnectTimeout())
				.handler(new STunnelClientInitializer(config, sslCtx, new SimpleHMACServiceService()));
		InetSocketAddress remoteAddress = new InetSocketAddress(config.getHost(), config.getPort());
		// An unresolved host is only logged here; the connect below still runs and its failure
		// surfaces from future.sync().
		if (remoteAddress.isUnresolved()) {
			log.error("unable to resolve {}", config.getHost());
		}

		InetAddress address = null;
		int port = 0;
		SocketAddress localAddr = null;
		// The first range that yields a usable address is used, because of the break at the end of
		// the loop body. A null address means the wildcard address. Ranges that fail hit continue
		// before port is assigned, so port is still 0 when each range starts.
		if (config.getLocalAddrList() != null) {
			for (IpPortRange portRange : config.getLocalAddrList()) {
				address = null;
				if (StringUtil.notEmpty(portRange.getIp()) && !"0.0.0.0".equalsIgnoreCase(portRange.getIp())) {
					address = NetUtil.getLocalAddress(portRange.getIp());
					if (address == null) {
						log.error("STunnel local ip {} is not hosted", portRange.getIp());
						continue;
					}
				}
				// For a range such as 9000-9010, ports are scanned upward and the first free one
				// is taken. If none is free, port stays 0 and a free port is picked below. A
				// single port such as 9000-9000 must be free, or the whole range is skipped.
				if (portRange.getStart() != portRange.getEnd()) {
					for (int i = portRange.getStart(); i <= portRange.getEnd(); i++) {
						if (NetUtil.isPortAvailable(address, i)) {
							port = i;
							break;
						}
					}
				} else {
					if (!NetUtil.isPortAvailable(address, portRange.getStart())) {
						log.error("STunnel local address {}:{} is not available", address, portRange.getStart());
						continue;
					}
					port = portRange.getStart();
				}
				if (port == 0) {
					port = NetUtil.findAvailableTcpPort(address);
				}
				localAddr = new InetSocketAddress(address, port);
				log.info("STunnel client will using local address {}", localAddr);
				break;
			}
		}

		ChannelFuture future = null;
		if (localAddr != null) {
			future = b.connect(remoteAddress, localAddr);
		} else {
			log.info("STunnel client will using random local address");
			future = b.connect(remoteAddress);
		}

		// The channel is stored and the close listener attached before waiting, so stop() can
		// close a pending connect and a close at any point is reported.
		channel = future.channel();
		channel.closeFuture().addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture channelFuture) throws Exception {
				if (config.getClientConnectionListener() != null) {
					// false marks the tunnel as down for the listener.
					config.getClientConnectionListener().dispatchConnectionEvent(
							new ClientConnectionEvent(channelFuture.channel(), false));
				}
			}
		});
		// Rethrows the connect failure, if any, to the caller of start().
		future.sync();
		log.info("connected to server {}",future.channel());
    }
	
	public Channel getChannel() {
		return channel;
	}
	
	/** sync channel */
	public void sync() {
		Channel channel = getChannel();
        if (channel != null) {
            try {
				// An interrupt ends the wait and keeps the thread's interrupt status.
				channel.closeFuture().sync();//wait ending
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

        }
    }

    public void stop() {
        if (channel != null) {
            try {
				// Blocks until the close completes. An interrupt ends the wait early and restores
				// the interrupt status.
				channel.close().sync();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

        }
    }

    public void stopAsync() {
        if (channel != null) {
            // Starts the close without waiting, for callers that must not block.
            channel.close();
        }
    }
    
	/**
	 * Requires the config's endpoint address to be set, since its identity is signed into the
	 * headers.
	 */
	public Map<String, String> sighHttpHeader() {
		return HttpAuthenticationHandler.generateAuthHeaders(
				config.getEndpointAddress().getIdentity(),
				new SimpleHMACServiceService());
	}
	
	public DefaultFileUploader createFileUploader() {
		// The uploader shares this client's event loop group and config and uses the "/upload"
		// path.
		return new DefaultFileUploader(group,config,"/upload",true);
	}
}

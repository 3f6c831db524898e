package com.zentario.stunnel.server;

import com.zentario.common.NamedThreadFactory;
import com.zentario.socksproxy.SocksConfig;
import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.EndpointRouter;
import com.zentario.stunnel.EndpointType;
import com.zentario.stunnel.MultiplexSTunnelPacketListener;
import com.zentario.stunnel.auth.SimpleHMACServiceService;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.client.TimeoutAwareEndpoint;
import com.zentario.stunnel.handler.PacketListenerHandler;
import com.zentario.stunnel.util.NettyUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tunnel server: one port for WebSocket tunnel clients, HTTP handlers and, with a SocksConfig,
 * SOCKS4a/5. Authenticated clients are kept by address, at most maxChannelPerClient channels each
 * (the oldest is closed), and their packets are routed to the RequestManager.
 */
public class STunnelServer implements ClientListener, EndpointRouter {
	private static final Logger log = LoggerFactory.getLogger(STunnelServer.class);
	private final ServerTunnelConfig config;
	private final SocksConfig socksConfig;
	private final MultiplexSTunnelPacketListener packetListener;
	private final Endpoint endpoint;
	private final Map<EndpointAddress, FaultTolerantChannel> clients = new ConcurrentHashMap<>();
	private EventLoopGroup bossGroup;
	private EventLoopGroup workerGroup;
	private Channel serverChannel;

	public STunnelServer(ServerTunnelConfig config, SocksConfig socksConfig, RequestManager requestManager) {
		this.config = config;
		this.socksConfig = socksConfig;
		if (config.getEndpointAddress() == null)
			config.setEndpointAddress(EndpointAddress.SERVER);
		this.packetListener = new MultiplexSTunnelPacketListener(requestManager, this);
		this.endpoint = new TimeoutAwareEndpoint(packetListener, null);
	}

	public synchronized void start() throws InterruptedException {
		bossGroup = new NioEventLoopGroup(1, new NamedThreadFactory("NioBossSTServer"));
		workerGroup = new NioEventLoopGroup(0, new NamedThreadFactory("NioWorkerSTServer"));
		ServerBootstrap b = new ServerBootstrap().group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
				.option(ChannelOption.SO_REUSEADDR, true).childOption(ChannelOption.TCP_NODELAY, true)
				.childHandler(new STunnelServerInitializer(config, socksConfig, null, new SimpleHMACServiceService(), this));
		InetSocketAddress address = config.getHost() == null ? new InetSocketAddress(config.getPort())
				: new InetSocketAddress(config.getHost(), config.getPort());
		try {
			serverChannel = b.bind(address).sync().channel();
		} catch (InterruptedException | RuntimeException e) {
			stop();
			throw e;
		}
		log.info("stunnel server started on {}", serverChannel.localAddress());
	}

	public synchronized void stop() {
		NettyUtil.closeChannel(serverChannel, true);
		if (bossGroup != null)
			bossGroup.shutdownGracefully();
		if (workerGroup != null)
			workerGroup.shutdownGracefully();
		serverChannel = null;
		bossGroup = workerGroup = null;
	}

	/** Sends to connected clients. */
	public Endpoint getEndpoint() {
		return endpoint;
	}

	@Override
	public void onClientConnected(EndpointAddress address, Channel channel) {
		PacketListenerHandler handler = channel.pipeline().get(PacketListenerHandler.class);
		if (handler != null)
			handler.setPacketListener(packetListener);
		if (address == null)
			return;
		Channel removed = clients.computeIfAbsent(address, a -> new FaultTolerantChannel(config.getMaxChannelPerClient()))
				.addChannel(channel);
		log.info("client {} connected on {}", address, channel);
		if (removed != null) {
			log.warn("too many channels of client {}, closing {}", address, removed);
			NettyUtil.closeChannel(removed, true);
		}
	}

	@Override
	public void onClientDisconnected(EndpointAddress address, Channel channel) {
		if (address == null)
			return;
		clients.computeIfPresent(address, (a, channels) -> {
			channels.removeChannel(channel);
			return channels.getChannels().isEmpty() ? null : channels;
		});
		log.info("client {} disconnected from {}", address, channel);
	}

	@Override
	public boolean accept(EndpointAddress address) {
		return EndpointType.Any.equals(address.getType()) || EndpointType.Server.equals(address.getType())
				|| address.equals(config.getEndpointAddress());
	}

	@Override
	public boolean supportTarget(EndpointType targetType) {
		return true;
	}

	@Override
	public EndpointAddress getEndpointAddress() {
		return config.getEndpointAddress();
	}

	/** The newest active channel of the client. */
	@Override
	public Channel getChannel(EndpointAddress target) {
		FaultTolerantChannel channels = clients.get(target);
		if (channels != null) {
			for (Channel channel : channels.getChannels()) {
				if (channel.isActive())
					return channel;
			}
		}
		return null;
	}

	@Override
	public EndpointAddress getConnectedClientAddress4Remote(EndpointAddress remoteClientAddress) {
		return null;
	}
}

package com.soldazo.rtunnel.server;

import com.zentario.common.NamedThreadFactory;
import com.soldazo.rtunnel.common.BootstrapFactory;
import com.soldazo.rtunnel.server.protocol.l.ServerOutboundHandler;
import com.soldazo.rtunnel.server.protocol.l.TargetServerInfo;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rtunnel transit server: listens for tunnel connections with the pipeline of
 * ServerHandlerGenerator (TLS, gzip, logging and heartbeat as the settings say) ending in a
 * ServerTunnelHandler, and keeps what the tunnels share: forward port connections waiting for a
 * data tunnel (R mode) and the target servers of the L mode clients.
 */
public class RTunnelServer {

    private static Logger logger = LoggerFactory.getLogger(RTunnelServer.class);

    private final ServerConfig config;
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1, new NamedThreadFactory("NioBossRTunnelServer"));
    private final EventLoopGroup workerGroup = new NioEventLoopGroup(0, new NamedThreadFactory("NioWorkerRTunnelServer"));
    private final Map<Integer, ServerOutboundHandler> pendingSockets = new ConcurrentHashMap<>();
    private final Map<Integer, TargetServerInfo> targetServers = new ConcurrentHashMap<>();
    private final AtomicInteger targetServerIds = new AtomicInteger(0);
    private Channel serverChannel;

    public RTunnelServer(ServerConfig config) {
        this.config = config;
    }

    /**
     * Starts the server: RTunnelServer [port [bindAddress [ws|raw]]], by default port 8324 on all
     * interfaces with WebSocket framing.
     */
    public static void main(String[] args) throws Exception {
        ServerConfig config = new ServerConfig();
        config.setPort(args.length > 0 ? Integer.parseInt(args[0]) : 8324);
        config.setBindAddress(args.length > 1 ? args[1] : null);
        config.setWebsocket(args.length < 3 || !"raw".equalsIgnoreCase(args[2]));
        RTunnelServer server = new RTunnelServer(config);
        server.start();
        server.serverChannel.closeFuture().sync();
    }

    public void start() throws InterruptedException {
        ServerHandlerGenerator generator = new ServerHandlerGenerator();
        generator.useWebsocket(config.isWebsocket());
        serverChannel = serverBootstrap().childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                for (ChannelHandler h : generator.buildHandlerList(ch)) {
                    ch.pipeline().addLast(h);
                }
                ch.pipeline().addLast(new ServerTunnelHandler(RTunnelServer.this));
            }
        }).bind(forwardAddress(config.getPort())).sync().channel();
        logger.info("rtunnel server listening on {}", serverChannel.localAddress());
    }

    public void stop() {
        if (serverChannel != null) {
            serverChannel.close();
        }
        bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
        workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /**
     * The port the server listens on (the one chosen when the configured port is 0).
     */
    public int getPort() {
        return ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public ServerConfig getConfig() {
        return config;
    }

    ServerBootstrap serverBootstrap() {
        return BootstrapFactory.server().group(bossGroup, workerGroup);
    }

    InetSocketAddress forwardAddress(int port) {
        return config.getBindAddress() == null ? new InetSocketAddress(port)
                : new InetSocketAddress(config.getBindAddress(), port);
    }

    void addPendingSocket(int forwardInfo, ServerOutboundHandler handler) {
        pendingSockets.put(forwardInfo, handler);
    }

    ServerOutboundHandler removePendingSocket(int forwardInfo) {
        return pendingSockets.remove(forwardInfo);
    }

    int addTargetServer(TargetServerInfo target) {
        int id = targetServerIds.incrementAndGet() & 0xFFFF;
        targetServers.put(id, target);
        return id;
    }

    TargetServerInfo getTargetServer(int id) {
        return targetServers.get(id);
    }

    void removeTargetServer(int id) {
        targetServers.remove(id);
    }
}

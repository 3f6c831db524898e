package com.soldazo.rtunnel.client;

import com.zentario.common.NamedThreadFactory;
import com.soldazo.rtunnel.Versions;
import com.soldazo.rtunnel.client.protocol.l.DataLTunnelHandler;
import com.soldazo.rtunnel.client.protocol.l.ForwardConfig;
import com.soldazo.rtunnel.client.protocol.l.ForwardHandler;
import com.soldazo.rtunnel.client.protocol.l.ForwardServer;
import com.soldazo.rtunnel.client.protocol.l.LClientPipeConfig;
import com.soldazo.rtunnel.client.protocol.r.ClientOutboundHandler;
import com.soldazo.rtunnel.client.protocol.r.DataRTunnelHandler;
import com.soldazo.rtunnel.client.protocol.r.RClientPipeConfig;
import com.soldazo.rtunnel.common.BootstrapFactory;
import com.soldazo.rtunnel.common.RTunnelConstant;
import com.soldazo.rtunnel.handler.DataPacketCodec;
import com.soldazo.socks.ClientCounterHolder;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.ChannelGroupFuture;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.HashedWheelTimer;
import io.netty.util.Timer;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the rtunnel transit server. start() opens the control tunnel (ControlTunnelHandler);
 * in R mode each connection the server announces becomes a pipe from a new data tunnel to
 * tcpHost:tcpPort, in L mode a ForwardServer on the local forward port sends each accepted
 * connection through a new data tunnel. When the control tunnel closes, the listener gets
 * RTunnelClientConnectionEvent(false).
 */
public class RTunnelClientBootstrap {

    private static Logger logger = LoggerFactory.getLogger(RTunnelClientBootstrap.class);

    /** protocol version sent in the mode hello */
    public int version = Versions.VERSION_2;

    private final ClientConfig config;
    private final ClientCounterHolder counterHolder;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private final boolean releaseBossGroup;
    private final boolean releaseWorkerGroup;

    private volatile boolean tunnelEstablished = false;
    private volatile Channel controlChannel;
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    /** control, forward server and data tunnel channels, closed by stop() */
    private final ChannelGroup channels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final Map<Integer, ForwardHandler> forwardClients = new ConcurrentHashMap<>();
    private final HashedWheelTimer timer = new HashedWheelTimer(new NamedThreadFactory("RTunnelClientTimer"));

    public RTunnelClientBootstrap(ClientConfig config, EventLoopGroup bossGroup, EventLoopGroup workerGroup,
            ClientCounterHolder counterHolder) {
        this.config = config;
        this.counterHolder = counterHolder != null ? counterHolder : ClientCounterHolder.NOOP;
        this.releaseBossGroup = bossGroup == null;
        this.releaseWorkerGroup = workerGroup == null;
        this.bossGroup = bossGroup != null ? bossGroup : new NioEventLoopGroup(1, new NamedThreadFactory("NioBossRTunnelClient"));
        this.workerGroup = workerGroup != null ? workerGroup : new NioEventLoopGroup(4, new NamedThreadFactory("NioWorkerRTunnelClient"));
    }

    /**
     * Connects the control tunnel; throws when the transit server can't be reached.
     */
    public void start() throws Exception {
        ChannelFuture f = connectTunnel(new ControlTunnelHandler(this, config)).sync();
        controlChannel = f.channel();
        logger.info("control tunnel connected to {}:{} in {}", config.getRtunnelServerHost(),
                config.getRtunnelServerPort(), config.getMode());
        controlChannel.closeFuture().addListener((ChannelFutureListener) cf -> {
            logger.info("control tunnel to transit server closed.");
            setTunnelEstablished(false);
            stop();
            if (config.getRTunnelConnectionListener() != null) {
                config.getRTunnelConnectionListener().dispatchRTunnelConnectionEvent(new RTunnelClientConnectionEvent(false));
            }
        });
    }

    public void stop() {
        if (stopped.getAndSet(true)) {
            return;
        }
        setTunnelEstablished(false);
        for (ForwardHandler h : forwardClients.values()) {
            h.cleanupLPipe();
        }
        ChannelGroupFuture closing = channels.close();
        // waiting on an event loop thread would hold up the closing itself
        if (!inEventLoop(bossGroup) && !inEventLoop(workerGroup)) {
            closing.awaitUninterruptibly(Math.max(config.getCloseTunnelWaitTimeout(), 0), TimeUnit.MILLISECONDS);
        }
        timer.stop();
        if (releaseBossGroup) {
            bossGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
        if (releaseWorkerGroup) {
            workerGroup.shutdownGracefully(0, 1, TimeUnit.SECONDS);
        }
    }

    private static boolean inEventLoop(EventLoopGroup group) {
        for (EventExecutor e : group) {
            if (e.inEventLoop()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A tunnel connection to the transit server with the options of the config, ending in the
     * given handler.
     */
    private ChannelFuture connectTunnel(ChannelHandler logicHandler) throws Exception {
        String host = config.getRtunnelServerHost();
        int port = config.getRtunnelServerPort();
        ClientHandlerGenerator generator = new ClientHandlerGenerator();
        generator.useWebsocket(config.isOverHttp(),
                new URI(config.isSsl() ? "wss" : "ws", null, host, port, RTunnelConstant.WEBSOCKET_PATH, null, null))
                .logicHandler(logicHandler).useSsl(config.isSsl());
        ChannelFuture f = BootstrapFactory.client().group(workerGroup).handler(generator.build()).connect(host, port);
        channels.add(f.channel());
        return f;
    }

    /**
     * R mode: connects tcpHost:tcpPort, then a data tunnel that the server pairs with the
     * connection it announced.
     */
    public void newRPipe(RClientPipeConfig pConfig) {
        ClientOutboundHandler outboundHandler = new ClientOutboundHandler();
        ChannelFuture f = BootstrapFactory.client().group(workerGroup).handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(new DataPacketCodec(), outboundHandler);
            }
        }).connect(pConfig.getTcpHost(), pConfig.getTcpPort());
        channels.add(f.channel());
        f.addListener((ChannelFutureListener) of -> {
            if (!of.isSuccess()) {
                logger.error("can't connect {}:{} for forward info {}", pConfig.getTcpHost(), pConfig.getTcpPort(),
                        pConfig.getForwardInfo(), of.cause());
                return;
            }
            counterHolder.onClientActive();
            of.channel().closeFuture().addListener((ChannelFutureListener) cf -> counterHolder.onClientInactive());
            DataRTunnelHandler dataHandler = new DataRTunnelHandler(outboundHandler, pConfig);
            connectTunnel(dataHandler).addListener((ChannelFutureListener) tf -> {
                if (tf.isSuccess()) {
                    outboundHandler.setInboundHandler(dataHandler);
                } else {
                    logger.error("can't open data tunnel for forward info {}", pConfig.getForwardInfo(), tf.cause());
                    of.channel().close();
                }
            });
        });
    }

    /**
     * L mode: a data tunnel for one accepted local connection.
     */
    public void newLPipe(LClientPipeConfig pConfig, ForwardHandler forwardHandler) throws Exception {
        connectTunnel(new DataLTunnelHandler(pConfig, forwardHandler)).addListener((ChannelFutureListener) tf -> {
            if (!tf.isSuccess()) {
                logger.error("can't open data tunnel for {}", pConfig.getForwardClientId(), tf.cause());
                forwardHandler.cleanupLPipe();
            }
        });
    }

    public ForwardServer newForwardServer(ForwardConfig forwardConfig, RTunnelClientBootstrap clientBootstrap,
            ControlTunnelHandler controlHandler) throws Exception {
        ForwardServer server = new ForwardServer(forwardConfig);
        channels.add(server.bind(clientBootstrap, bossGroup, workerGroup));
        logger.info("forward server started: {}", server);
        return server;
    }

    public void addForwardClient(int port, int id, ForwardHandler handler) {
        forwardClients.put(port << 16 | id, handler);
    }

    public void removeForwardClient(int port, int id) {
        forwardClients.remove(port << 16 | id);
    }

    public ClientConfig getConfig() {
        return config;
    }

    public boolean isTunnelEstablished() {
        return tunnelEstablished;
    }

    public void setTunnelEstablished(boolean tunnelEstablished) {
        this.tunnelEstablished = tunnelEstablished;
    }

    public Timer getTimer() {
        return timer;
    }
}

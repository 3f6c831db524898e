/*
 * Starts a Netty TCP listener for VNC clients and gives each accepted connection its own
 * VncHandshakeHandler. First, each connection is screened by host: white-listed hosts pass
 * straight through, blocked hosts are closed, and hosts whose count of unfinished handshakes
 * exceeds maxAttempts are closed. The counts live in ipAttemptCache; the handshake handlers
 * increment them when a connection closes early, and this class reads them and bumps them on
 * refusal. Event loop groups can be supplied through the setters before start; otherwise start
 * creates them, and stop or a failed start shuts them down.
 */
package com.zentario.desktop.protocol;

import com.zentario.desktop.api.vncd.VncServiceConfig;
import com.zentario.desktop.ipfilter.BlockIpList;
import com.zentario.desktop.ipfilter.WhiteIpList;
import com.zentario.desktop.task.NamedThreadFactory;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.WriteBufferWaterMark;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VncServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(VncServer.class);
    private VncServiceConfig config;
    private Channel serverChannel;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    /**
     * These flags are true only for groups that start created, so shutdownOwnGroups never shuts
     * down groups supplied through the setters.
     */
    private boolean ownBossGroup;
    private boolean ownWorkerGroup;
    /**
     * Per-host counters are one-element arrays so handlers can bump them in place without a put;
     * the cache holds at most 4096 hosts, and each entry is dropped a day after it was last read
     * or written.
     */
    private LoadingCache<String, int[]> ipAttemptCache;
    /**
     * A host is refused once its count is above this value, that is from 65 unfinished handshakes
     * on.
     */
    private int maxAttempts = 64;

    public VncServer(VncServiceConfig config) {
        this.config = config;
        ipAttemptCache = CacheBuilder.newBuilder()
                .maximumSize(4096)
                .expireAfterAccess(1, TimeUnit.DAYS)
                .build(new CacheLoader<String, int[]>() {
                    @Override
                    public int[] load(String key) throws Exception {
                        return createCounter(key);
                    }

                    private int[] createCounter(String hostAddress) throws Exception {

                        return new int[]{0};
                    }
                });
    }

    /**
     * Closes the listening channel. Event loop groups created by this server are shut down; groups
     * passed in through the setters are left as they are.
     */
    public void stop() {
        if (serverChannel != null && serverChannel.isOpen()) {
            serverChannel.close();
        }
        shutdownOwnGroups();
    }

    private void shutdownOwnGroups() {
        if (ownBossGroup && bossGroup != null) {
            bossGroup.shutdownGracefully();
            // Nulling the field and clearing the flag lets a later start create a fresh group
            // instead of reusing one that has been shut down.
            bossGroup = null;
            ownBossGroup = false;
        }
        if (ownWorkerGroup && workerGroup != null) {
            workerGroup.shutdownGracefully();
            workerGroup = null;
            ownWorkerGroup = false;
        }
    }

    public void start()
            throws InterruptedException {
        // A group set through setBossGroup before start is used as it is and is not owned by this
        // server.
        if (bossGroup == null) {
            bossGroup = new NioEventLoopGroup(2, new NamedThreadFactory("NioBossVncServer"));
            ownBossGroup = true;
        }

        if (workerGroup == null) {
            workerGroup = new NioEventLoopGroup(4, new NamedThreadFactory("NioWorkerVncServer"));
            ownWorkerGroup = true;
        }
        try {
            ServerBootstrap b = new ServerBootstrap();
            // Accepted connections get TCP_NODELAY, keep-alive and a write water mark: a channel
            // stops being writable when more than 64 KiB is queued for sending and becomes
            // writable again below 32 KiB.
            b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                    .childOption(ChannelOption.TCP_NODELAY, true)
                    .childOption(ChannelOption.SO_KEEPALIVE, true)
                    .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, new WriteBufferWaterMark(32 * 1024, 64 * 1024))
                    .option(ChannelOption.SO_RCVBUF, 65535)
                    .option(ChannelOption.SO_SNDBUF, 65535)
                    .handler(new LoggingHandler(config.getLogLevel()));
            b.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    checkConnection(ch);
                }

                protected void checkConnection(SocketChannel channel) throws Exception {
                    String hostAddress = channel.remoteAddress().getAddress().getHostAddress();
                    if (!WhiteIpList.getInstance().isAllowed(hostAddress)) {
                        if (BlockIpList.getInstance().isBlocked(hostAddress)) {
                            // close vnc connection
                            LOGGER.info("Refuse vnc client({}) connection for it is in the block ip list!", hostAddress);
                            channel.close();
                            return;
                        }

                        // try for limited times
                        int[] times = ipAttemptCache.getIfPresent(hostAddress);
                        // getIfPresent creates no counter, so a host with no failed handshakes
                        // passes; in Guava it still counts as an access and pushes back the
                        // entry's expiry. Example: after 65 early closes, times[0] is 65 and the
                        // next connection is refused. Each refusal adds one more, so a host that
                        // keeps retrying keeps its entry alive.
                        if (times != null) {
                            if (times[0] > maxAttempts) {
                                times[0] += 1;
                                channel.close();
                                LOGGER.info("Refuse vnc client({}) connection for too many({}) attempts!",
                                        hostAddress, times[0]);
                                return;
                            } else {
                                LOGGER.info("vnc client({}) connect {} times with no result.", hostAddress, times[0]);
                            }
                        }
                    }

                    // Refused connections return before this point, so they never get a handshake
                    // handler; the name HandshakeHandler is how VncHandshakeHandler later removes
                    // itself.
                    channel.pipeline().addLast("HandshakeHandler",
                            new VncHandshakeHandler(config, ipAttemptCache));
                }
            });
            // sync blocks until the port is bound and throws if binding fails, which is handled by
            // the catch below.
            serverChannel = b.bind(new InetSocketAddress(config.getHost(), config.getPort())).sync().channel();
            LOGGER.info("vnc server listening on {}:{}", config.getHost(), config.getPort());
            serverChannel.closeFuture().addListener(new GenericFutureListener<Future<? super Void>>() {
                @Override
                public void operationComplete(Future<? super Void> future) throws Exception {
                    LOGGER.info("vnc server stopped.");
                }
            });
        } catch (Exception ex) {
            LOGGER.error("failed to start vnc proxy server", ex);
            // Only groups that this call created are shut down before the exception is rethrown.
            shutdownOwnGroups();
            throw ex;
        }
    }

    public void setBossGroup(EventLoopGroup bossGroup) {
        this.bossGroup = bossGroup;
    }

    public void setWorkerGroup(EventLoopGroup workerGroup) {
        this.workerGroup = workerGroup;
    }
}

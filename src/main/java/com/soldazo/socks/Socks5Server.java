/*
 * Runs a SOCKS5 listener on Netty. start() fills in any event loop groups or thread pool the
 * caller did not supply, gives each accepted connection a packet decoder followed by its own
 * inbound handler, and binds asynchronously. A failed bind triggers stop() on a separate thread.
 * stop() closes the listening channel and shuts down only the resources the server created itself,
 * as recorded by the release flags. Both methods hold runLock for their whole body, so their
 * bodies never overlap.
 */
package com.soldazo.socks;

import com.zentario.common.util.ExecutorServiceUtil;
import com.zentario.common.util.NIOUtil;
import com.soldazo.rtunnel.common.BootstrapFactory;
import com.zentario.common.NamedThreadFactory;
import com.soldazo.socks.exception.Socks5Exception;
import com.soldazo.socks.handler.Socks5InboundHandler;
import com.soldazo.socks.handler.Socks5PacketDecoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a SOCKS5 server
 */
public class Socks5Server {
    private static Logger logger = LoggerFactory.getLogger(Socks5Server.class);
    private final Socks5Config config;

    /**
     * Rebuilt on every start() call, so a stopped server can be started again.
     */
    private ServerBootstrap bootstrap;
    // channel for bootstrap
    private Channel serverChannel;
    /**
     * Handed to every connection's inbound handler; stays null until start() creates one if the
     * caller supplied none.
     */
    private ExecutorService executor = null;
    private EventLoopGroup bossEventLoop;
    private EventLoopGroup workerEventLoop;
    /**
     * Each flag is true when the caller passed null, meaning start() creates that resource and
     * stop() must shut it down; supplied groups and executors are left running for their owner.
     */
    private final boolean releaseBossGroup;
    private final boolean releaseWorkerGroup;
    private final boolean releaseExecutor;

    private ReentrantLock runLock = new ReentrantLock();

    public Socks5Server(Socks5Config config) {
        // With all three null, the server creates and owns both event loop groups and the
        // executor.
        this(config, null, null, null);
    }

    public Socks5Server(Socks5Config config, EventLoopGroup bossEventLoop, EventLoopGroup workerEventLoop,
                        ExecutorService executor) {
        this.config = config;
        this.bossEventLoop = bossEventLoop;
        this.workerEventLoop = workerEventLoop;
        this.executor = executor;
        this.releaseBossGroup = bossEventLoop == null;
        this.releaseWorkerGroup = workerEventLoop == null;
        this.releaseExecutor = executor == null;
    }


    public static void main(String[] args) throws Socks5Exception {
        Socks5Config config = new Socks5Config();
        // Only the port is set, so every other setting keeps the defaults of a new Socks5Config.
        config.setBindPort(1081);
        new Socks5Server(config).start();
    }

    /**
     * start the SOCKS5 server
     */
    public void start() throws Socks5Exception {
        runLock.lock();
        try {
            // Only missing resources are created; because stop() nulls the ones it owns, a later
            // start() recreates them. One boss thread accepts connections and four worker threads
            // serve them.
            if (bossEventLoop == null) {
                bossEventLoop = new NioEventLoopGroup(1, new NamedThreadFactory("NioBossRTSocksServer"));
            }
            if (workerEventLoop == null) {
                workerEventLoop = new NioEventLoopGroup(4, new NamedThreadFactory("NioWorkerSocksServer"));
            }
            if (executor == null) {
                executor = Executors.newCachedThreadPool(new NamedThreadFactory("RTSocksPool"));
            }

            this.bootstrap = BootstrapFactory.server();
            this.bootstrap.group(bossEventLoop, workerEventLoop);
            // Applies to accepted child channels: each read buffer starts at the initial size and
            // adapts between the configured minimum and maximum.
            this.bootstrap.childOption(ChannelOption.RCVBUF_ALLOCATOR,
                    new AdaptiveRecvByteBufAllocator(config.getAdaptiveReceiveBufferMinSize(),
                            config.getAdaptiveReceiveBufferIniSize(), config.getAdaptiveReceiveBufferMaxSize()));
            this.bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // A fresh handler is built per accepted channel and shares the executor,
                    // worker group and config; the decoder sits ahead of it, so inbound data is
                    // decoded first.
                    Socks5InboundHandler socks5InboundHandler = new Socks5InboundHandler(executor, workerEventLoop, config);
                    ch.pipeline()
                            .addLast("Socks5PacketDecoder", new Socks5PacketDecoder())
                            .addLast(socks5InboundHandler);
                }
            });
            ChannelFuture future = null;

            InetSocketAddress bindAddr = null;
            if (config.getBindAddress() == null || config.getBindAddress().equalsIgnoreCase("0.0.0.0")) {
                bindAddr = new InetSocketAddress(config.getBindPort());
            } else {
                bindAddr = new InetSocketAddress(config.getBindAddress(), config.getBindPort());
            }

            // The bind is asynchronous, so start() returns before it finishes and a bind failure
            // is never thrown to the caller.
            future = this.bootstrap.bind(bindAddr);

            if (future != null) {
                future.addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture future) throws Exception {
                        if (future.isSuccess()) {
                            // Set only when the bind succeeds; stop() closes the channel only if
                            // it was set.
                            serverChannel = future.channel();
                            logger.debug("Socks 5 server is started on {}", future.channel()
                                    .localAddress());
                            
                        } else {
                            logger.info("Socks 5 server starts failed.");
                            // Runs stop() on its own thread instead of inside the listener
                            // callback, since stop() takes the lock and waits for the executor to
                            // terminate.
                            runWithinNewThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        stop();
                                    } catch (Socks5Exception e) {
                                        logger.info("stop Socks 5 server error, ", e);
                                    }
                                }
                            }, "StoppingSocks5Server");
                        }
                    }
                });
            }

        } finally {
            runLock.unlock();
        }
    }

    private void runWithinNewThread(Runnable runnable, String threadName) {
        // A plain thread rather than the executor, because stop() shuts that executor down.
        Thread t = new Thread(runnable, threadName);
        t.start();
    }

    /**
     * stop the SOCKS5 server and release the resources it created
     */
    public void stop() throws Socks5Exception {
        // stop this server
        runLock.lock();
        try {
            // stop the executor
            if (executor != null && releaseExecutor) {
                // Waits up to the configured terminate timeout; nulling the field afterwards lets
                // a later start() create a new pool.
                ExecutorServiceUtil.shutdownAndAwaitTermination(executor, config.getTerminateTimeout());
                executor = null;
            }
            // close the server channel
            if (serverChannel != null) {
                NIOUtil.closeChannel(serverChannel, true);
                serverChannel = null;
            }
            // stop the main event loop
            if (bossEventLoop != null && releaseBossGroup) {
                // shutdownGracefully() is not awaited, so stop() can return before the event loop
                // threads have exited.
                bossEventLoop.shutdownGracefully();
                bossEventLoop = null;
            }
            if (workerEventLoop != null && releaseWorkerGroup) {
                workerEventLoop.shutdownGracefully();
                workerEventLoop = null;
            }
            logger.info("Socks 5 server is stopped.");
        } finally {
            runLock.unlock();
        }
    }
}

package com.zentario.desktop.rdp;

import com.zentario.desktop.api.RDPServer;
import com.zentario.desktop.task.NamedThreadFactory;
import com.zentario.desktop.xrdp.HandshakeHandler;
import com.zentario.desktop.xrdp.PacketDecoder;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener of the xrdp bridge: the xrdp module of a native RDP login connects here, the
 * handshake authenticates it and the session is then served over the bridge packets. With a
 * certificate and key set the connection is wrapped in TLS.
 */
public class RdpProxyServer implements RDPServer {
    private static final Logger log = LoggerFactory.getLogger(RdpProxyServer.class);

    private int port = 3390;
    private int colorDepth = 32;
    private String keyPath;
    private String certPath;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel serverChannel;

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Kept for the interface; the depth of a session comes from the module's handshake.
     */
    @Override
    public void setColorDepth(int colorDepth) {
        this.colorDepth = colorDepth;
    }

    @Override
    public void setKeyPath(String keyPath) {
        this.keyPath = keyPath;
    }

    @Override
    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    @Override
    public void start() throws Exception {
        final SslContext ssl = certPath != null && keyPath != null
                ? SslContextBuilder.forServer(new File(certPath), new File(keyPath)).build() : null;
        bossGroup = new NioEventLoopGroup(1, new NamedThreadFactory("NioBossRdpServer"));
        workerGroup = new NioEventLoopGroup(4, new NamedThreadFactory("NioWorkerRdpServer"));
        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (ssl != null) {
                            ch.pipeline().addLast(ssl.newHandler(ch.alloc()));
                        }
                        ch.pipeline().addLast(new PacketDecoder());
                        // HandshakeHandler removes itself by this name
                        ch.pipeline().addLast("HandshakeHandler", new HandshakeHandler());
                    }
                });
        serverChannel = b.bind(port).sync().channel();
        log.info("rdp proxy server listening on {}", port);
    }

    @Override
    public void stop() {
        if (serverChannel != null) {
            serverChannel.close();
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }
}

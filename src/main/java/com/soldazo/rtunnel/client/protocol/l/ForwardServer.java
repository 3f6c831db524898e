package com.soldazo.rtunnel.client.protocol.l;

import com.soldazo.rtunnel.client.RTunnelClientBootstrap;
import com.soldazo.rtunnel.common.BootstrapFactory;
import com.soldazo.rtunnel.handler.DataPacketCodec;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.SocketChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * L mode listener on the local forward port; each accepted connection gets a ForwardHandler that
 * carries it through a data tunnel to the target server.
 */
public class ForwardServer {

    private final ForwardConfig config;

    private final AtomicInteger ids = new AtomicInteger(0);

    public ForwardServer(ForwardConfig config) {
        this.config = config;
    }

    public ForwardConfig getConfig() {
        return config;
    }

    /**
     * Next forward client id; it travels in 16 bits.
     */
    public int nextId() {
        return ids.incrementAndGet() & 0xFFFF;
    }

    public Channel bind(RTunnelClientBootstrap clientBootstrap, EventLoopGroup boss, EventLoopGroup worker)
            throws InterruptedException {
        return BootstrapFactory.server().group(boss, worker).childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(new DataPacketCodec(), new ForwardHandler(clientBootstrap, ForwardServer.this));
            }
        }).bind(new InetSocketAddress(config.getForwardPort())).sync().channel();
    }

    @Override
    public String toString() {
        return "ForwardServer{" + config + "}";
    }
}

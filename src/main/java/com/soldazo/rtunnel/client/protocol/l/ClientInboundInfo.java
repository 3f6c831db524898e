package com.soldazo.rtunnel.client.protocol.l;

import io.netty.channel.Channel;

/**
 * Holder tying an inbound channel to its ForwardHandler and pipe config. Setters do no checks, so
 * any field stays null until it is set.
 */
public class ClientInboundInfo {

    private Channel inboundChannel;
    private ForwardHandler inboundHandler;
    private LClientPipeConfig config;

    public Channel getInboundChannel() {
        return inboundChannel;
    }

    public void setInboundChannel(Channel inboundChannel) {
        this.inboundChannel = inboundChannel;
    }

    public ForwardHandler getInboundHandler() {
        return inboundHandler;
    }

    public void setInboundHandler(ForwardHandler inboundHandler) {
        this.inboundHandler = inboundHandler;
    }

    public LClientPipeConfig getConfig() {
        return config;
    }

    public void setConfig(LClientPipeConfig config) {
        this.config = config;
    }
}

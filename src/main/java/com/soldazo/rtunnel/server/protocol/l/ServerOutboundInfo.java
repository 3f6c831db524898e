/*
 * Holds the parts of one outbound connection: its channel, its handler, its pipe config and the
 * inbound channel it is paired with. It is a plain mutable holder: fields start null and no setter
 * checks its argument.
 */
package com.soldazo.rtunnel.server.protocol.l;

import io.netty.channel.Channel;

public class ServerOutboundInfo {
    private Channel outboundChannel;
    private ServerOutboundHandler outboundHandler;
    private ServerPipeConfig config;
    /**
     * Kept apart from the handler's own copy, which setInboundHandler sets; nothing here keeps the
     * two in step.
     */
    private Channel inboundChannel;

    public Channel getOutboundChannel() {
        return outboundChannel;
    }

    public void setOutboundChannel(Channel outboundChannel) {
        this.outboundChannel = outboundChannel;
    }

    public ServerOutboundHandler getOutboundHandler() {
        return outboundHandler;
    }

    public void setOutboundHandler(ServerOutboundHandler outboundHandler) {
        this.outboundHandler = outboundHandler;
    }

    public ServerPipeConfig getConfig() {
        return config;
    }

    public void setConfig(ServerPipeConfig config) {
        this.config = config;
    }

    public Channel getInboundChannel() {
        return inboundChannel;
    }

    public void setInboundChannel(Channel inboundChannel) {
        this.inboundChannel = inboundChannel;
    }
}

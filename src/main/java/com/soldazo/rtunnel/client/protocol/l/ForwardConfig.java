package com.soldazo.rtunnel.client.protocol.l;

import io.netty.channel.Channel;

/**
 * Settings for one forwarding listener: the local port, the target server id, and the control
 * channel that each ForwardHandler watches to close its connections.
 */
public class ForwardConfig {

    private int forwardPort;
    private int targetServerId;
    private Channel serverChannel;

    public int getTargetServerId() {
        return targetServerId;
    }

    public void setTargetServerId(int targetServerId) {
        this.targetServerId = targetServerId;
    }

    public Channel getServerChannel() {
        return serverChannel;
    }

    public void setServerChannel(Channel clientChannel) {
        this.serverChannel = clientChannel;
    }

    public int getForwardPort() {
        return forwardPort;
    }

    public void setForwardPort(int forwardBindPort) {
        this.forwardPort = forwardBindPort;
    }

    @Override
    public String toString() {
        return "ForwardConfig{targetServerId=" + targetServerId + ",forwardPort=" + forwardPort+",control channel="+serverChannel+"}";
    }
}

package com.soldazo.rtunnel.client.protocol.l;

import com.soldazo.rtunnel.client.ClientConfig;

/**
 * Per-connection pipe settings. A value of -1 means forwardPort or forwardClientId has not been
 * set.
 */
public class LClientPipeConfig extends ClientConfig {
    // 使用配合绑定的服务转发通道号
    private int forwardPort = -1;
    // 唯一客户端ID
    private int forwardClientId = -1;
    // 作为转发ID情况下使用的
    private int forwardInfo;
    // 目标服务ID
    private int targetServerId;

    public LClientPipeConfig(ClientConfig config) {
        super(config);
    }


    public int getForwardClientId() {
        return forwardClientId;
    }

    public void setForwardClientId(int forwardClientId) {
        this.forwardClientId = forwardClientId;
    }

    /**
     * 高16位为forwardPort，低16位为forwardClientId
     */
    public int getForwardInfo() {
        return forwardInfo;
    }

    /**
     * The unsigned shift keeps the port in 0..65535. Example: 0x00500003 gives port 80 and client
     * id 3.
     */
    public void setForwardInfo(int forwardInfo) {
        this.forwardInfo = forwardInfo;
        this.forwardPort = forwardInfo >>> 16;
        this.forwardClientId = forwardInfo & 0x0000FFFF;
    }

    @Override
    public int getForwardPort() {
        return this.forwardPort;
    }

    @Override
    public void setForwardPort(int forwardPort) {
        this.forwardPort = forwardPort;
    }

    public int getTargetServerId() {
        return targetServerId;
    }

    public void setTargetServerId(int targetServerId) {
        this.targetServerId = targetServerId;
    }
}

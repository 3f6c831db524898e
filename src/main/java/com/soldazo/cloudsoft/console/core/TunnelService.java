/*
 * Declares the lifecycle and status contract of a tunnel service: start and stop may throw
 * AgentTunnelException, and callers can query the service status, whether it has started, and
 * whether the tunnel is established.
 */
package com.soldazo.cloudsoft.console.core;

import com.zentario.common.model.agent.TunnelServiceStatus;
import com.soldazo.cloudsoft.console.exception.AgentTunnelException;

public interface TunnelService {
    /********************************************* 启动和停止 ********************************************/

    void start() throws AgentTunnelException;

    void stop() throws AgentTunnelException;

    /********************************************* 状态 ********************************************/

    TunnelServiceStatus getServiceStatus();

    boolean isStarted();

    boolean isTunnelEstablished();
}

package com.soldazo.rtunnel.common;

public class RTunnelConstants {
    /**
     * Path the HTTP tunnel servlet is mapped to.
     */
    public final static String HTTP_TUNNEL_SERVLET_PATH = "/AgentTunnel";
    public final static String AGENT_SRV_HTTP_LOCAL_ADDRESS = "AgentHttpSrv";
}

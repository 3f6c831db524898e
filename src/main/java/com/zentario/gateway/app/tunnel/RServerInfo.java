/*
 * Holds one relay server's details for a tunnel: transit and gateway ids, the server endpoint URL
 * and the forwarded port. RailTunnelService reads these fields and updates forwardPort.
 */
package com.zentario.gateway.app.tunnel;

public class RServerInfo {

    int transitId;

    int gatewayId;

    String rserverEndpoint;

    int forwardPort;

    public RServerInfo(int transitId, int gatewayId, String rserverEndpoint, int forwardPort) {
        this.transitId = transitId;
        this.gatewayId = gatewayId;
        this.rserverEndpoint = rserverEndpoint;
        this.forwardPort = forwardPort;
    }

}

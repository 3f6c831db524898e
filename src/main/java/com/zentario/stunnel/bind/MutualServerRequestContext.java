package com.zentario.stunnel.bind;

import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.EndpointType;
import com.zentario.stunnel.packet.Packet;

/**
 * Context for a request from another server. The server id is returned as both the remote IP and
 * the connected address; replies go back through the endpoint.
 */
public class MutualServerRequestContext extends AbstractRequestContext {
    private EndpointAddress srcEndpointAddress;
    private Endpoint endpoint;

    public MutualServerRequestContext(Packet requestPacket, String serverId, Endpoint endpoint) {
        super(requestPacket);
        this.endpoint = endpoint;
        srcEndpointAddress = EndpointAddress.create(EndpointType.Server, serverId);
    }

    @Override
    public String remoteIp() {
        return srcEndpointAddress.getIdentity();
    }

    @Override
    public EndpointAddress connectedAddress() {
        return srcEndpointAddress;
    }

    @Override
    protected void doSend(Packet packet) {
        endpoint.fire(packet.getTarget(), packet);
    }
}

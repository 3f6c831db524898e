package com.zentario.stunnel.bind;

import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.EndpointType;
import com.zentario.stunnel.packet.Packet;

/**
 * Context for a request from another server. The server id is returned as both the remote IP and
 * the connected address.
 */
public class MutualServerRequestContext extends AbstractRequestContext {
    private EndpointAddress srcEndpointAddress;

    public MutualServerRequestContext(Packet requestPacket, String serverId) {
        super(requestPacket);
        this.srcEndpointAddress = this.srcEndpointAddress;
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

    }
}

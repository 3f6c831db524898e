package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * This extends OutboundPacket rather than GenericPdu, so decode reads the two ids straight from
 * the cursor with nothing shared before them.
 */
public class ServerIdPdu extends OutboundPacket {

    int clientId = 0x0000;
    int serverId = 0x0000;

    public ServerIdPdu(RdpSession context) {
        super(context);
    }

    @Override
    public void encode(PacketBuffer writer) throws IOException {

        // Client id comes first, then server id, and decode must read them in this order.
        writer.write(intToBytesPair(getClientId(), true));
        writer.write(intToBytesPair(getServerId(), true));

    }

    @Override
    public void decode(byte[] buffer, Counter cursor) {

        setClientId(readIntCursor(buffer, cursor, true));
        setServerId(readIntCursor(buffer, cursor, true));

    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public int getClientId() {
        return clientId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public int getServerId() {
        return serverId;
    }
}

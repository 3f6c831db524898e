package com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client;

import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields.InfoFields;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Client Info PDU (MS-RDPBCGR 2.2.1.11): the info packet that follows the security header.
 */
public class ClientInfoPdu extends OutboundPacket {
    InfoFields infoFields = null;

    public ClientInfoPdu(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        getInfoFields().encode(out);
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
    }

    public InfoFields getInfoFields() {
        if (infoFields == null) {
            infoFields = new InfoFields(getContext());
        }
        return infoFields;
    }
}

package com.zentario.desktop.client.remote.protocol.rdp.message.share.session.data;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Set Error Info PDU (pduType2 47): the reason the server gives before it disconnects.
 */
public class SessionDataPdu extends PduEnvelope {
    int errorInfo = 0;

    public SessionDataPdu(RdpSession session) {
        super(session);
    }

    @Override
    public void writeDetail(PacketBuffer out) throws IOException {
        out.write(intToBytesQuad(errorInfo, true));
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
        errorInfo = readLongLow(data, cursor, true);
    }

    @Override
    public int getDetailType() {
        return 47;
    }

    public int getErrorInfo() {
        return errorInfo;
    }
}

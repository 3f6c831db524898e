package com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.control;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Control PDU (pduType2 20): action, grant id and control id. The server's cooperate and granted
 * control messages decode into this class.
 */
public class CooperateStatePdu extends PduEnvelope {
    int action = 0;
    int grantId = 0;
    int controlId = 0;

    public CooperateStatePdu(RdpSession session) {
        super(session);
    }

    @Override
    public void writeDetail(PacketBuffer out) throws IOException {
        out.write(intToBytesPair(getAction(), true));
        out.write(intToBytesPair(grantId, true));
        out.write(intToBytesQuad(controlId, true));
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
        action = readIntCursor(data, cursor, true);
        grantId = readIntCursor(data, cursor, true);
        controlId = readLongLow(data, cursor, true);
    }

    @Override
    public int getDetailType() {
        return 20;
    }

    public int getAction() {
        return action;
    }

    public void setGrantId(int grantId) {
        this.grantId = grantId;
    }

    public void setControlId(int controlId) {
        this.controlId = controlId;
    }
}

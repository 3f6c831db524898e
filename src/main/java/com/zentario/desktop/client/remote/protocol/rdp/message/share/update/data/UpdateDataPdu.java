package com.zentario.desktop.client.remote.protocol.rdp.message.share.update.data;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Save Session Info PDU (pduType2 38): the info type and its data, which the client keeps as is.
 */
public class UpdateDataPdu extends PduEnvelope {
    int infoType = 0;
    byte[] infoData = EMPTY_BYTES;

    public UpdateDataPdu(RdpSession session) {
        super(session);
    }

    @Override
    public void writeDetail(PacketBuffer out) throws IOException {
        out.write(intToBytesQuad(infoType, true));
        out.write(infoData);
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
        infoType = readLongLow(data, cursor, true);
        infoData = readBytes(data, cursor);
    }

    @Override
    public int getDetailType() {
        return 38;
    }
}

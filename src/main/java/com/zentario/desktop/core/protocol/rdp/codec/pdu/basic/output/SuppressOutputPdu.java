package com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.output;

import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.refresh.RefreshRectPdu;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;

/**
 * Suppress Output PDU (pduType2 35): allowDisplayUpdates, three pad bytes and, only when updates
 * are allowed, the rectangle the client shows.
 */
public class SuppressOutputPdu extends RefreshRectPdu {
    int allowDisplayUpdates = 0;

    public SuppressOutputPdu(RdpSession session) {
        super(session);
    }

    @Override
    public void writeDetail(PacketBuffer out) throws IOException {
        out.write(allowDisplayUpdates);
        out.write(new byte[3]);
        if (allowDisplayUpdates != 0) {
            for (int v : new int[] { left, top, right, bottom }) {
                out.write(intToBytesPair(v, true));
            }
        }
    }

    @Override
    public int getDetailType() {
        return 35;
    }

    public void setAllowDisplayUpdates(int allowDisplayUpdates) {
        this.allowDisplayUpdates = allowDisplayUpdates;
    }
}

package com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.refresh;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Refresh Rect PDU (pduType2 33): the number of areas, three pad bytes and one inclusive
 * rectangle (left, top, right, bottom) repeated for each area.
 */
public class RefreshRectPdu extends PduEnvelope {
    int areaCount = 1;
    protected int left, top, right, bottom;

    public RefreshRectPdu(RdpSession session) {
        super(session);
    }

    @Override
    public void writeDetail(PacketBuffer out) throws IOException {
        out.write(areaCount);
        out.write(new byte[3]);
        for (int i = 0; i < areaCount; i++) {
            for (int v : new int[] { left, top, right, bottom }) {
                out.write(intToBytesPair(v, true));
            }
        }
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
    }

    @Override
    public int getDetailType() {
        return 33;
    }

    public void setAreaCount(int areaCount) {
        this.areaCount = areaCount;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }
}

package com.zentario.desktop.client.rdp.core.codec.protocol.message.status;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Acknowledgement with no detail body. Writing and decoding both touch no bytes.
 */
public class AckPacket extends PduEnvelope {

    public AckPacket(RdpSession session) {
        super(session);
    }

    @Override
    public void writeDetail(final PacketBuffer out) throws Exception {
        // do nothing
    }

    @Override
    public void decode(final byte[] buf, Counter pos) throws Exception {
        // do nothing
    }

    /**
     * Detail type 36 is the only thing that tells this message apart.
     */
    @Override
    public int getDetailType() {
        return 36;
    }
}

package com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.auth;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Early User Authorization Result PDU (HYBRID_EX): one 32-bit little-endian result, 0 for success
 * and 5 for access denied.
 */
public class EarlyUserAuthResult extends OutboundPacket {
    int result = 0;

    public EarlyUserAuthResult(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        out.write(intToBytesQuad(result, true));
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
        result = readLongLow(data, cursor, true);
    }

    public int getResult() {
        return result;
    }
}

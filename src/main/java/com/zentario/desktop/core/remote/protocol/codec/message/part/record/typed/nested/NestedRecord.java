package com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.nested;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Body of the bitmap codecs capability set: the codec count and the codec entries, kept as
 * received and written back unchanged.
 */
public class NestedRecord extends OutboundPacket {
    byte[] codecs = { 0 };

    public NestedRecord(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        out.write(codecs);
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
        codecs = readBytes(data, cursor);
    }
}

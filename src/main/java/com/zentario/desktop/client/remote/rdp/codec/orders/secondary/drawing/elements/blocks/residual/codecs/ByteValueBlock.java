/*
 * Decodes a single value with readByteValue and keeps it. The static readByteValue does the same
 * read on any codec without an instance, and encode writes nothing.
 */
package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class ByteValueBlock extends OutboundPacket {
    int t;

    public ByteValueBlock(RdpSession session) {
        super(session);
        t = 0;
    }

    public static int readByteValue(TlvCodec codec, byte[] buf, Counter read) {
        return codec.readByteValue(buf, read);
    }

    @Override
    public void encode(PacketBuffer value) {
    }

    @Override
    public void decode(byte[] buf, Counter read) {
        // Each decode advances the shared cursor by what one readByteValue call consumes, and it
        // overwrites the previous value.
        setValue(readByteValue(buf, read));
    }

    public int getValue() {
        return t;
    }

    public void setValue(int value) {
        this.t = value;
    }
}

/*
 * Reads one value with readByteValue into its single field. The static readByte offers the same
 * read on any codec, and encode writes nothing, so the type only decodes.
 */
package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class SingleByteBlock extends OutboundPacket {
    int t;

    public SingleByteBlock(RdpSession session) {
        super(session);
        t = 0;
    }

    public static int readByte(TlvCodec codec, byte[] buf, Counter read) {
        return codec.readByteValue(buf, read);
    }

    @Override
    public void encode(PacketBuffer value) {
    }

    @Override
    public void decode(byte[] buf, Counter read) {
        // decode replaces the stored value each time and moves the caller's cursor past what
        // readByteValue consumed.
        setValue(readByteValue(buf, read));
    }

    public int getValue() {
        return t;
    }

    public void setValue(int value) {
        this.t = value;
    }
}

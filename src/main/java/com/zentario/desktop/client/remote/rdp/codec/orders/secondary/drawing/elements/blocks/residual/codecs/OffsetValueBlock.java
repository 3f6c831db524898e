package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class OffsetValueBlock extends OutboundPacket {
    int t;
    boolean u;
    public OffsetValueBlock(RdpSession session, int value, boolean signed) {
        super(session);
        t = 0;
        u = false;
        setValue(value);
        setSigned(signed);
    }

    // when signed is set, the stored byte is a delta to the given offset
    public static int readOffset(TlvCodec codec, byte[] buf, Counter read, int offset, boolean signed) {
        // With signed set, a signed byte is added to offset, so offset 200 and byte 10 give
        // 210. Otherwise a short is read and offset is ignored.
        if (signed) {
            offset += (byte) codec.readUnsignedByte(buf, read);
        } else
            offset = codec.readShort(buf, read, true);
        return offset;
    }

    @Override
    public void encode(PacketBuffer value) {
    }


    @Override
    public void decode(byte[] buf, Counter read) {
        // The stored value is the base, so decoding twice in signed mode applies both deltas
        // cumulatively.
        setValue(readOffset(this, buf, read, getValue(), isSigned()));
    }

    public int getValue() {
        return t;
    }

    public void setValue(int value) {
        this.t = value;
    }

    public boolean isSigned() {
        return u;
    }

    public void setSigned(boolean signed) {
        this.u = signed;
    }
}

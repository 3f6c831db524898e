package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.alternate;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.fixed.BaseCommand;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class AlternateSecondaryOrder extends BaseCommand {
    private int value;
    /**
     * Leaves value at 0 until decode or setValue runs.
     */
    public AlternateSecondaryOrder(RdpSession session) {
        super(session);
    }

    public AlternateSecondaryOrder(RdpSession session, int value) {
        super(session);
        this.value = value;
    }

    @Override
    public void encode(PacketBuffer buf) throws IOException {
        // encode and decode both pass the flag true. If the flag changes in one, it must change in
        // the other, or values will not round-trip.
        buf.write(intToBytesQuad(value, true));
    }

    @Override
    public void decode(byte[] buf, Counter read) {
        setValue(readLongLow(buf, read, true));
    }


    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

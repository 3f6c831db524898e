/*
 * Holds three ints read in a fixed order from a byte stream through one shared read cursor. Encode
 * writes nothing, so the type is only ever filled by decode.
 */
package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.fixed.triple;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class TripleIntBlock extends OutboundPacket {
    private int first, second, third;
    public TripleIntBlock(RdpSession session) {
        super(session);
    }

    @Override
    public void decode(byte[] buf, Counter read) {
        // The first value is read with readIntCursor and the next two with readLongLow. All three
        // reads advance the same cursor, so reordering them would shift every field that follows.
        setFirst(readIntCursor(buf, read, true));
        setSecond(readLongLow(buf, read, true));
        setThird(readLongLow(buf, read, true));
    }

    @Override
    public void encode(PacketBuffer value) {
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getThird() {
        return third;
    }

    public void setThird(int third) {
        this.third = third;
    }
}

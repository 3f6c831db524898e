package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Tag 2, and also the fallback that InputPacket.getEvent uses when no event is set.
 */
public class UnusedEvent extends InputEvent {

    int unused1, unused2;

    public UnusedEvent(RdpSession session) {
        super(session);
        // With both fields at zero, a fallback event encodes as an all-zero body.
        unused1 = 0;
        unused2 = 0;
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        out.write(intToBytesQuad(getUnused1(), true));
        out.write(intToBytesPair(getUnused2(), true));
    }

    @Override
    public void decode(byte[] buf, Counter pos) {
        // The read order must mirror encode, because each read moves the shared cursor.
        setUnused1(readLongLow(buf, pos, true));
        setUnused2(readIntCursor(buf, pos, true));
    }

    @Override
    public int getType() {
        return 0x0002;
    }

    public int getUnused1() {
        return unused1;
    }

    public void setUnused1(int unused1) {
        this.unused1 = unused1;
    }

    public int getUnused2() {
        return unused2;
    }

    public void setUnused2(int unused2) {
        this.unused2 = unused2;
    }
}

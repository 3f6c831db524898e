package com.zentario.desktop.client.rdp.core.codec.protocol.message.extended.header;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduMessage;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Header size 10 adds the sequence and 12 adds the flags and payload; below 10 every field keeps
 * its default. writeBody emits nothing, so this type is only useful when decoded.
 */
public class ExtendedHeaderPacket extends PduMessage {
    int sequence = 0;
    int flags = 0;
    byte[] payload = DEFAULT_PAYLOAD;

    public ExtendedHeaderPacket(RdpSession session) {
        super(session);
    }

    @Override
    public void writeBody(final PacketBuffer out) {
        // do nothing
    }

    @Override
    public int getPduType() {
        return 6;
    }

    @Override
    public void decode(byte [] buf, Counter pos) {
        // the header size decides which optional fields follow
        int headerSize = this.getHeader().getHeaderSize();
        if(headerSize >= 10) {
            setSequence(readLongLow(buf, pos, true));
        }

        if(headerSize >= 12) {
            setFlags(readIntCursor(buf, pos, true));
            int length = this.getFlags();
            // getAndAdd(0) reads the cursor without moving it. Using long keeps the subtraction
            // from overflowing.
            long remaining = (long) buf.length - pos.getAndAdd(0);
            // The flags value also serves as the payload length. A negative length, or one longer
            // than what is left (for example 8 with 5 bytes left), is rejected before anything is
            // read.
            if(length < 0 || length > remaining) {
                throw new IllegalArgumentException("Payload length " + length
                        + " exceeds the " + remaining + " remaining bytes");
            }
            setPayload(readBytes(buf, pos, length));
        }
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

}

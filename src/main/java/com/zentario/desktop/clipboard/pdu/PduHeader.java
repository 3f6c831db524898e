/*
 * Carries the type, flags and length of a clipboard PDU header and writes or reads them as two
 * short fields followed by an int field, in the same order both ways.
 */
package com.zentario.desktop.clipboard.pdu;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class PduHeader extends OutboundPacket {
    int type = 0;
    /**
     * Never set by ClipboardPdu.encode, so outgoing headers keep 0 unless setFlags is called.
     */
    int flags = 0;
    /**
     * Set by ClipboardPdu.encode to the body size only, not counting this header or the trailer.
     */
    int length = 0;


    public PduHeader(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer packetBuffer) throws IOException {
        packetBuffer.write(encodeShort(getType(), true));
        packetBuffer.write(encodeShort(getFlags(), true));
        packetBuffer.write(encodeInt(getLength(), true));
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        // Fields are read in the order encode writes them, all from the given counter position
        // onward.
        setType(readShort(buffer, counter, true));
        setFlags(readShort(buffer, counter, true));
        setLength(readInt(buffer, counter, true));
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return "Type=" + getType() + ", Flags=" + getFlags() + ", len=" + getLength();
    }
}

package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Fixed header with the fields headerSize, version and reserved, in that order.
 */
public class HeaderBlock extends OutboundPacket {

    int headerSize;
    int version;
    int reserved;

    public HeaderBlock(RdpSession session) {
        super(session);
        // These defaults (size 0x10, version 1, reserved 0) are what an outgoing block carries
        // unless the setters change them.
        this.headerSize = 0x10;
        this.version = 0x01;
        this.reserved = 0x00;
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        out.write(intToBytesPair(getHeaderSize(), true));
        out.write(intToByteArray(getVersion()));
        out.write(intToByteArray(getReserved()));
    }

    /**
     * The read order must match the order used in encode, because each read moves the shared
     * cursor.
     */
    @Override
    public void decode(byte[] buf, Counter pos) {
        setHeaderSize(readIntCursor(buf, pos, true));
        setVersion(readByteValue(buf, pos));
        setReserved(readByteValue(buf, pos));
    }

    public int getHeaderSize() {
        return headerSize;
    }

    public void setHeaderSize(int headerSize) {
        this.headerSize = headerSize;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

}

/*
 * Outbound packet that carries a region of a byte array, given by an offset and a length, for
 * other code to read back through the getters.
 */
package com.zentario.desktop.protocol.block;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class DataSlice extends OutboundPacket {

    private byte[] data;
    private int offset;
    private int length;

    public DataSlice(RdpSession ctx, byte[] data, int offset, int length) {
        super(ctx);
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Encoding writes nothing into the buffer. Decoding, below, reads nothing and leaves the
     * counter where it was.
     */
    @Override
    public void encode(PacketBuffer pdu) throws Exception {
    }

    @Override
    public void decode(byte[] buffer, Counter counter) throws Exception {
    }

    /**
     * @return the data
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return the offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * @return the length
     */
    public int getLength() {
        return length;
    }

}

/*
 * Decodes a byte string whose length is read with readIntCursor instead of a single byte. decode
 * stores both parts, while the static readVarBytes returns just the bytes for any codec.
 */
package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class VarByteArrayBlock extends OutboundPacket {
    int t;
    byte[] u;

    public VarByteArrayBlock(RdpSession session) {
        super(session);
        t = 0;
        u = EMPTY_BYTES;
    }

    public static byte[] readVarBytes(TlvCodec codec, byte[] buf, Counter read) {
        return codec.readBytes(buf, read, codec.readIntCursor(buf, read, true));
    }

    @Override
    public void encode(PacketBuffer value) {
    }

    @Override
    public void decode(byte[] buf, Counter read) {
        // The length is stored before the data read, because that read sizes itself from
        // getLength. Until decode runs, the data is EMPTY_BYTES with length 0.
        setLength(readIntCursor(buf, read, true));
        setData(readBytes(buf, read, getLength()));
    }

    public int getLength() {
        return t;
    }

    public void setLength(int length) {
        this.t = length;
    }

    public byte[] getData() {
        return u;
    }

    public void setData(byte[] data) {
        this.u = data;
    }
}

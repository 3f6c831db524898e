/*
 * Decodes a byte string prefixed by a one-byte length. decode fills the fields, while the static
 * readBytes does the same read on any codec. Encode writes nothing.
 */
package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class ByteArrayBlock extends OutboundPacket {
    int t;
    byte[] u;

    public ByteArrayBlock(RdpSession session) {
        super(session);
        t = 0;
        // Before decode, the length is 0 and the data is EMPTY_BYTES rather than null.
        u = EMPTY_BYTES;
    }

    public static byte[] readBytes(TlvCodec codec, byte[] buf, Counter read) {
        return codec.readBytes(buf, read, codec.readByteValue(buf, read));
    }

    @Override
    public void encode(PacketBuffer value) {
    }

    @Override
    public void decode(byte[] buf, Counter read) {
        // The length must be stored first, since the data read takes its size from getLength.
        setLength(readByteValue(buf, read));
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

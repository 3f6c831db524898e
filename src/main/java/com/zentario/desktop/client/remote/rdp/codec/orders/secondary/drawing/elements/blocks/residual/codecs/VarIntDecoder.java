/*
 * Reads one signed integer stored in one or two bytes, for subclasses such as PartitionDecoder.
 */
package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.app.transport.crypto.KeyExchangeBase;
import com.zentario.desktop.counter.api.Counter;

/**
 * Compressed int
 */
public class VarIntDecoder extends KeyExchangeBase {
    public VarIntDecoder(RdpSession session) {
        super(session);
    }

    public static int readVarInt(TlvCodec codec, byte[] buf, Counter read) {
        // The low six bits of the first byte hold the value, and bit 0x40 sign-extends it, so 0x7F
        // reads as -1. With 0x80 set, the next byte is appended below it, so 0x81 0x02 gives 258.
        int ret = codec.readByteValue(buf, read);

        // bit 0x40 is the sign, bit 0x80 marks a second byte
        int result = ((ret & 0x40) == 0x40) ? (ret | ~0x3F) : ret & 0x3F;

        if ((ret & 0x80) == 0x80) {
            ret = codec.readByteValue(buf, read);
            result = (result << 8) | ret;
        }

        return result;
    }
}

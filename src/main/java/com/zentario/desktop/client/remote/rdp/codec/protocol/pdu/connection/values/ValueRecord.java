package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.values;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.TypedHeader;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * RDP_NEG_RSP: the header (type 2, length 8) and the protocol the server selected.
 */
public class ValueRecord extends TypedHeader {
    int value = 0;

    public ValueRecord(RdpSession session) {
        super(session);
    }

    @Override
    public int defaultType() {
        return 2;
    }

    @Override
    public int defaultLength() {
        return 8;
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        super.encode(out);
        out.write(intToBytesQuad(getValue(), true));
    }

    @Override
    public void decode(byte[] bytes, Counter counter) {
        super.decode(bytes, counter);
        setValue(readLongLow(bytes, counter, true));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.values;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.TypedHeader;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * RDP_NEG_FAILURE: the header (type 3, length 8) and the failure code.
 */
public class AltRecord extends TypedHeader {
    int code = 0;

    public AltRecord(RdpSession session) {
        super(session);
    }

    @Override
    public int defaultType() {
        return 3;
    }

    @Override
    public int defaultLength() {
        return 8;
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        super.encode(out);
        out.write(intToBytesQuad(getCode(), true));
    }

    @Override
    public void decode(byte[] bytes, Counter counter) {
        super.decode(bytes, counter);
        setCode(readLongLow(bytes, counter, true));
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}

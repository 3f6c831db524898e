package com.zentario.desktop.client.rdp.core.codec.protocol.message.status;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.params.PackedFieldMessage;

public class CodePacket extends PackedFieldMessage {
    int code = 0;

    public CodePacket(RdpSession session) {
        super(session);
    }

    /**
     * Type 8 is what PackedFieldMessage uses when no other type is set.
     */
    @Override
    public int defaultType() {
        return 8;
    }


    @Override
    public void encode(final PacketBuffer out) throws Exception {
        super.encode(out);
        // The code sits 7 bits higher, so its low bit ends up in the top bit of the last byte that
        // is written.
        out.write(intToByteArray(getCode() << 7));
    }


    @Override
    public void decode(byte[] buf, Counter pos) throws Exception {
        super.decode(buf, pos);
        // The bits left over from super.decode become the high part, and bit 7 of the next byte
        // becomes bit 0. For example, low bits 5 and a byte with its top bit set give (5 << 1) | 1
        // = 11.
        setCode((getLowBits() << 1) | (readByteValue(buf, pos) >> 7));
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String describeCode() {
        return "Code=0x" + Integer.toHexString(this.code);
    }
}

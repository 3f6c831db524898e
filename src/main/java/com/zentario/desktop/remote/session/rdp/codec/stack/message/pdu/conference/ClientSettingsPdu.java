package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.GenericPdu;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;

/**
 * The body is the single flags value, zero unless set. This type only encodes and adds no decode
 * of its own.
 */
public class ClientSettingsPdu extends GenericPdu {

    int flags = 0;

    public ClientSettingsPdu(RdpSession context) {
        super(context);
    }

    @Override
    public void writeDetail(PacketBuffer writer) throws IOException {

        writer.write(intToBytesQuad(getFlags(), true));

    }

    @Override
    public int getPduType() {
        return 49162;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }
}

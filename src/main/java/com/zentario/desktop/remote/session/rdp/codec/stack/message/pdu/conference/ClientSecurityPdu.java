package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.GenericPdu;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;

/**
 * The body is the single encryptionMethods value, which is zero when the setter was never called.
 */
public class ClientSecurityPdu extends GenericPdu {

    int encryptionMethods = 0;

    public ClientSecurityPdu(RdpSession context) {
        super(context);
    }

    @Override
    public void writeDetail(PacketBuffer writer) throws IOException {

        writer.write(intToBytesQuad(getEncryptionMethods(),   true));

    }

    @Override
    public int getPduType() {
        return 49158;
    }

    public int getEncryptionMethods() {
        return encryptionMethods;
    }

    public void setEncryptionMethods(int encryptionMethods) {
        this.encryptionMethods = encryptionMethods;
    }
}

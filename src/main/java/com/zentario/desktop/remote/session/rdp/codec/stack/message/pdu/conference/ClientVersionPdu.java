package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.GenericPdu;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class ClientVersionPdu extends GenericPdu {

    /**
     * The defaults, major 3 and minor 0, are written unless decode or a setter replaces them.
     */
    int majorVersion = 0x0003;
    int minorVersion = 0x0000;

    public ClientVersionPdu(RdpSession context) {

        super(context);

    }

    @Override
    public void writeDetail(PacketBuffer writer) throws IOException {

        writer.write(intToBytesQuad(getMajorVersion(),true));
        writer.write(intToBytesQuad(getMinorVersion(),true));

    }
    @Override
    public void decode(byte[] buffer, Counter cursor) throws IOException {

        // The shared part is read first. Major and then minor follow, in the same order
        // writeDetail uses.
        super.decode(buffer,cursor);

        setMajorVersion(readLongLow(buffer,cursor,true));
        setMinorVersion(readLongLow(buffer,cursor,true));

    }

    @Override
    public int getPduType() {
        return 49154;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {

        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }
}

package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.GenericPdu;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class ServerRequestPdu extends GenericPdu {

    int flags = 0;
    int count = 0;
    int reserved = 0;

    public ServerRequestPdu(RdpSession context) {
        super(context);
    }

    @Override
    public void writeDetail(PacketBuffer writer) throws IOException {

        // Only flags and count are written, each through intToBytesQuad, to match the two
        // readLongLow calls in decode.
        writer.write(intToBytesQuad(getFlags(), true));
        writer.write(intToBytesQuad(getCount(), true));

    }

    @Override
    public void decode(byte[] buffer, Counter cursor) throws IOException {

        // The shared part is read first. The two fields below follow it in the same order
        // writeDetail writes them.
        super.decode(buffer, cursor);

        setFlags(readLongLow(buffer,cursor,true));
        setCount(readLongLow(buffer,cursor,true));

    }

    @Override
    public int getPduType() {
        return 49156;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int i) {
        flags = i;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int i) {
        count = i;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int i) {
        reserved = i;
    }
}

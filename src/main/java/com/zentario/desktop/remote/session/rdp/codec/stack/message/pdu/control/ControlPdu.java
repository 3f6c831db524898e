package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.control;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Four fields, written and read in the same order: version, flags, size, kind. This class adds no
 * framing of its own around them.
 */
public class ControlPdu extends PduEnvelope {

    int version               = 0x0000;
    int flags                 = 0x0000;
    int size                  = 0x0000;
    int kind                  = 0x0000;

    public ControlPdu(RdpSession context) {
        super(context);
    }

    @Override
    public void writeDetail(PacketBuffer writer) throws IOException {
        writer.write(intToBytesPair(getVersion(),true));
        writer.write(intToBytesPair(getFlags(),true));
        writer.write(intToBytesPair(getSize(),true));
        writer.write(intToBytesPair(getKind(),true));
    }

    /**
     * Reads the four fields in the order writeDetail writes them. Reordering either method on its
     * own breaks round-tripping.
     */
    @Override
    public void decode(byte[] buffer, Counter cursor) {

        setVersion(readIntCursor(buffer,cursor,true));
        setFlags(readIntCursor(buffer,cursor,true));
        setSize(readIntCursor(buffer,cursor,true));
        setKind(readIntCursor(buffer,cursor,true));

    }

    @Override
    public int getDetailType() {
        return 39;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
}

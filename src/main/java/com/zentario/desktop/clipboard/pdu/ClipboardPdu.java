/*
 * Base for outgoing clipboard PDUs: a subclass supplies its type code and writes its body, and
 * encode wraps that body in a PduHeader and a trailer.
 */
package com.zentario.desktop.clipboard.pdu;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

public abstract class ClipboardPdu extends OutboundPacket {
    /**
     * Created lazily by getHeader; a header given through setHeader is reused, with its type and
     * length overwritten on each encode.
     */
    PduHeader header = null;

    public ClipboardPdu(RdpSession session) {
        super(session);
    }

    public abstract void writeBody(PacketBuffer packetBuffer) throws Exception;

    public abstract int getType();

    //this should not use for decoding
    @Override
    public void encode(PacketBuffer packetBuffer) throws Exception {
        // The body goes to a separate buffer first so its size is known before the header is
        // written; an 8-byte body gives length 8, which counts neither the header nor the trailer.
        PacketBuffer b = newOutputBuffer();
        writeBody(b);
        byte[] bb = b.toByteArray();
        b.close();
        PduHeader h = getHeader();
        h.setType(getType());
        h.setLength(bb.length);
        h.encode(packetBuffer);
        packetBuffer.write(bb);
        //trailer
        packetBuffer.write(TRAILER);
    }

    public PduHeader getHeader() {
        if (header == null) {
            header = new PduHeader(getSession());
        }
        return header;
    }

    public void setHeader(PduHeader header) {
        this.header = header;
    }
}

/*
 * Clipboard PDU of type 3 with an empty body, so it encodes to a header with length 0 plus the
 * trailer, and decode consumes no bytes.
 */
package com.zentario.desktop.clipboard.pdu.formatlist;

import com.zentario.desktop.clipboard.pdu.ClipboardPdu;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class FormatListResponse extends ClipboardPdu {
    public FormatListResponse(RdpSession session) {
        super(session);
    }

    @Override
    public void writeBody(PacketBuffer packetBuffer) {
        //Nothing here
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        //nothing to read
    }
}

/*
 * Clipboard PDU of type 1 with no body: encoding emits just a header with length 0 and the
 * trailer, and decode reads nothing.
 */
package com.zentario.desktop.clipboard.pdu.formatdata;

import com.zentario.desktop.clipboard.pdu.ClipboardPdu;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class EmptyBodyPdu extends ClipboardPdu {

    public EmptyBodyPdu(RdpSession session) {
        super(session);
    }

    @Override
    public void writeBody(PacketBuffer packetBuffer) {

    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
    }

}

package com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.request;

import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.control.CooperateStatePdu;
import com.zentario.desktop.codec.RdpSession;

/**
 * Control PDU with the action CTRLACTION_REQUEST_CONTROL (1).
 */
public class ActivationRequestPdu extends CooperateStatePdu {

    public ActivationRequestPdu(RdpSession session) {
        super(session);
    }

    @Override
    public int getAction() {
        return 1;
    }
}

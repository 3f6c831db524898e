package com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.control;

import com.zentario.desktop.codec.RdpSession;

/**
 * Control PDU with the action CTRLACTION_COOPERATE (4).
 */
public class CooperatePdu extends CooperateStatePdu {

    public CooperatePdu(RdpSession session) {
        super(session);
    }

    @Override
    public int getAction() {
        return 4;
    }
}

package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types;

import com.zentario.desktop.codec.RdpSession;

/**
 * Tag 0x8001 selects this class in InputPacket.createEvent.
 */
public class MouseEvent extends MouseEventObject {

    public MouseEvent(RdpSession session) {
        super(session);
    }

    public MouseEvent(RdpSession session, int xPos, int yPos, int flags) {
        super(session, xPos, yPos, flags);
    }

    @Override
    public int getType() {
        return 0x8001;
    }
}

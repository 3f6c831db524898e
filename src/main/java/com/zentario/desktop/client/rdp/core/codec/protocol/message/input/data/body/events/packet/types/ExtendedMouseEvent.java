package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types;

import com.zentario.desktop.codec.RdpSession;

/**
 * The body layout is the same as MouseEvent. Only the tag 0x8002 differs, and it must match
 * createEvent.
 */
public class ExtendedMouseEvent extends MouseEventObject {

    public ExtendedMouseEvent(RdpSession session) {
        super(session);
    }

    @Override
    public int getType() {
        return 0x8002;
    }
}

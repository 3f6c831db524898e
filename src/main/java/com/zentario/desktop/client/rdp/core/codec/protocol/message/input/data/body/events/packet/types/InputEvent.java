package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * By default decode consumes no bytes. Any subclass that has a body must override it.
 */
public abstract class InputEvent extends OutboundPacket {

    public InputEvent(RdpSession session) {
        super(session);
    }

    public abstract int getType();

    @Override
    public void decode(byte[] buf, Counter pos) {}
}

package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;

/**
 * Common base for drawing-order blocks. Its encode writes nothing, so subclasses that only decode
 * need not override it.
 */
public abstract class DrawingOrder extends OutboundPacket {
    public DrawingOrder(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer buf) throws IOException {
    }
}

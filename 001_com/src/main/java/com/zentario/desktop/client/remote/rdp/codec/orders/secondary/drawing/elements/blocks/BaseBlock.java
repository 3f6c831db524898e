package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;

/**
 * Common base for drawing-order blocks. Its encode writes nothing, so subclasses that only decode
 * need not override it.
 */
public abstract class BaseBlock extends OutboundPacket {
    public BaseBlock(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer buf) throws IOException {
    }
}

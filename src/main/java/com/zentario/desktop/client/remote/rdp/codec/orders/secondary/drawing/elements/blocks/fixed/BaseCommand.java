package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.fixed;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.DrawingOrder;

/**
 * Base for the fixed-size blocks. It adds nothing to DrawingOrder, including its empty encode.
 */
public abstract class BaseCommand extends DrawingOrder {
    public BaseCommand(RdpSession session) {
        super(session);
    }
}

package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.fixed;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.BaseBlock;

/**
 * Base for the fixed-size blocks. It adds nothing to BaseBlock, including its empty encode.
 */
public abstract class BaseCommand extends BaseBlock {
    public BaseCommand(RdpSession session) {
        super(session);
    }
}

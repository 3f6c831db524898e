/*
 * Base for fast-path update bodies that are only decoded: encode writes nothing, and toString
 * returns the subclass's simple name unless a subclass overrides it.
 */
package com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

public abstract class FastPathUpdateType extends OutboundPacket {

    public FastPathUpdateType(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer buffer) {

    }

    @Override
    public String toString(){
        return this.getClass().getSimpleName();
    };
}

package com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.data.pointer;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.Bounds;

/**
 * Cached pointer attribute: the pointer cache index to show again.
 */
public class CachedPointer extends OutboundPacket implements Bounds {

    int cacheIndex;

    public CachedPointer(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer buffer) {
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        cacheIndex = readShort(buffer, counter, true);
    }

    public int getCacheIndex() {
        return cacheIndex;
    }

    /** The pointer cache is one cache: its id is 0, as for the colour pointers stored in it. */
    public int getCacheId() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return cacheIndex;
    }
}

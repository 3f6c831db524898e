package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.InputPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.util.LinkedList;

/**
 * Detail type 28 holds a count, flags, and then one InputPacket per item.
 */
public class ItemList extends PduEnvelope {

    int flags = 0;

    LinkedList<InputPacket> items = null;

    public ItemList(RdpSession session) {
        super(session);
    }

    @Override
    public void writeDetail(PacketBuffer out) throws Exception {
        LinkedList<InputPacket> in = getItems();
        // The count comes from the list itself, so the count and the items that follow always
        // agree when encoding.
        out.write(intToBytesPair(in.size(), true));
        out.write(intToBytesPair(getFlags(), true));
        for(InputPacket obj : in) {
            obj.encode(out);
        }
    }

    @Override
    public void decode(byte[] buf, Counter pos) {
        // The loop runs as many times as the wire count says. A zero or negative count reads no
        // items.
        int numberEvents = readIntCursor(buf, pos, true);
        setFlags(readIntCursor(buf, pos, true));
        // Decoded items are appended to whatever the list already holds. It is not cleared first.
        LinkedList<InputPacket> out = getItems();
        for(int i = 0; i < numberEvents; i++) {
            InputPacket obj = new InputPacket(getSession());
            obj.decode(buf, pos);
            out.add(obj);
        }
    }

    @Override
    public int getDetailType() {
        return 28;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public LinkedList<InputPacket> getItems() {
        // The list is created lazily, so callers never get null.
        if(items == null) items = new LinkedList<>();
        return items;
    }

}

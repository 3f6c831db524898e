/*
 * Clipboard PDU of type 7 that decodes a count-prefixed run of CapabilityBlock items into a list;
 * writeBody writes nothing, so an encoded instance has a header of length 0 whatever its items.
 */
package com.zentario.desktop.clipboard.pdu.formatdata;

import com.zentario.desktop.clipboard.pdu.ClipboardPdu;
import com.zentario.desktop.capability.data.CapabilityBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.util.LinkedList;

public class ItemListPdu extends ClipboardPdu {

    /**
     * Created on first use by getItems; decode appends, so decoding into the same instance twice
     * keeps the earlier items.
     */
    LinkedList<CapabilityBlock> items = null;

    public ItemListPdu(RdpSession session) {
        super(session);
    }

    @Override
    public void writeBody(PacketBuffer packetBuffer) {
        //nothing here
    }

    @Override
    public int getType() {
        return 7;
    }

    @Override
    public void decode(byte[] buffer, Counter counter) throws Exception {
        CapabilityBlock cb = null;
        RdpSession session = getSession();
        LinkedList<CapabilityBlock> l = getItems();
        // The count comes from a short field; with 0 the loop runs no times and the list is left
        // as it was.
        int n = readShort(buffer, counter, true);
        // skip the field following the count
        readShort(buffer, counter, true);
        for (int i = 0; i < n; i++) {
            cb = new CapabilityBlock(session);
            cb.decode(buffer, counter);
            l.add(cb);
        }
    }

    public LinkedList<CapabilityBlock> getItems() {
        if (items == null) {
            items = new LinkedList<>();
        }
        return items;
    }

    @Override
    public String toString() {
        // For two items this yields "number=2" followed by each block's text on its own
        // CRLF-separated line.
        StringBuffer sb = new StringBuffer("number=" + getItems().size());
        for (CapabilityBlock cb : getItems()) {
            sb.append("\r\n").append(cb.toString());
        }
        return sb.toString();
    }

}

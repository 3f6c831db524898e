/*
 * Format list body made of AsciiFormatEntry records: encode writes them in list order, decode
 * reads records until the counter reaches the buffer's end, and the id and name accessors are
 * built from the same list.
 */
package com.zentario.desktop.clipboard.pdu.formatlist.entries;

import com.zentario.desktop.clipboard.pdu.formatlist.entries.ascii.AsciiFormatEntry;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AsciiFormatList extends FormatListBase {
    LinkedList<AsciiFormatEntry> entries = null;

    public AsciiFormatList(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer packetBuffer) {
        for (AsciiFormatEntry e : getEntries()) {
            e.encode(packetBuffer);
        }
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        AsciiFormatEntry f = null;
        RdpSession s = getSession();
        LinkedList<AsciiFormatEntry> l = getEntries();
        // Assumes the entries fill the rest of the buffer; if the counter already stands at the
        // end, no entry is added.
        while (counter.get() < buffer.length) {
            f = new AsciiFormatEntry(s);
            f.decode(buffer, counter);
            l.add(f);
        }
    }

    @Override
    public int[] getFormatIds() {
        LinkedList<AsciiFormatEntry> ll = getEntries();
        int ret[] = new int[ll.size()];
        int i = 0;
        for (AsciiFormatEntry e : ll) {
            ret[i++] = e.getFormatId();
        }
        return ret;
    }

    @Override
    public Map<Integer, String> getFormatNames() {
        // Duplicate ids collapse here, the later entry's name winning, while getFormatIds keeps
        // them: ids 1,1 give an array of two but a map of one.
        Map<Integer, String> ret = new HashMap<>();
        for (AsciiFormatEntry e : getEntries()) {
            ret.put(e.getFormatId(), e.getFormatName());
        }
        return ret;
    }

    public LinkedList<AsciiFormatEntry> getEntries() {
        if (entries == null) {
            entries = new LinkedList<>();
        }
        return entries;
    }
}

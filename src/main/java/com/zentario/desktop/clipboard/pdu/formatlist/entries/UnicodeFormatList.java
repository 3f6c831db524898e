/*
 * Format list body made of UnicodeFormatEntry records with terminator-delimited names, mirroring
 * AsciiFormatList; FormatListPdu.decode never creates it, so a sender installs it with setEntries.
 */
package com.zentario.desktop.clipboard.pdu.formatlist.entries;

import com.zentario.desktop.clipboard.pdu.formatlist.entries.unicode.UnicodeFormatEntry;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class UnicodeFormatList extends FormatListBase {
    LinkedList<UnicodeFormatEntry> entries = null;

    public UnicodeFormatList(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer packetBuffer) throws IOException {
        // An IOException from any entry stops the loop and propagates, leaving the buffer holding
        // the entries already written.
        for (UnicodeFormatEntry e : getEntries()) {
            e.encode(packetBuffer);
        }
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        UnicodeFormatEntry f = null;
        RdpSession s = getSession();
        LinkedList<UnicodeFormatEntry> l = getEntries();
        // Reads to the end of the buffer, so the list must be the last thing in it; each
        // UnicodeFormatEntry.decode consumes an id and a name up to the terminator.
        while (counter.get() < buffer.length) {
            f = new UnicodeFormatEntry(s);
            f.decode(buffer, counter);
            l.add(f);
        }
    }

    @Override
    public int[] getFormatIds() {
        LinkedList<UnicodeFormatEntry> ll = getEntries();
        int ret[] = new int[ll.size()];
        int i = 0;
        for (UnicodeFormatEntry e : ll) {
            ret[i++] = e.getFormatId();
        }
        return ret;
    }

    @Override
    public Map<Integer, String> getFormatNames() {
        // As in AsciiFormatList, a repeated id keeps only its last name in this map.
        Map<Integer, String> ret = new HashMap<>();
        for (UnicodeFormatEntry e : getEntries()) {
            ret.put(e.getFormatId(), e.getFormatName());
        }
        return ret;
    }

    public LinkedList<UnicodeFormatEntry> getEntries() {
        if (entries == null) {
            entries = new LinkedList<>();
        }
        return entries;
    }
}

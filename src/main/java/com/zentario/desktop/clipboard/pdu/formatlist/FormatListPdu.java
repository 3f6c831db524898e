/*
 * Clipboard PDU of type 2 whose body is a format list: writeBody delegates to the stored
 * FormatListBase, and decode always installs and fills an AsciiFormatList.
 */
package com.zentario.desktop.clipboard.pdu.formatlist;

import com.zentario.desktop.clipboard.pdu.ClipboardPdu;
import com.zentario.desktop.clipboard.pdu.formatlist.entries.AsciiFormatList;
import com.zentario.desktop.clipboard.pdu.formatlist.entries.FormatListBase;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.util.stream.IntStream;

public class FormatListPdu extends ClipboardPdu {
    /**
     * Not created lazily, so setEntries must be called before encode, getFormatIds or toString
     * when the instance was not decoded.
     */
    FormatListBase entries = null;
    int count = 0;

    public FormatListPdu(RdpSession session) {
        super(session);
    }

    @Override
    public void writeBody(PacketBuffer packetBuffer) throws Exception {
        getEntries().encode(packetBuffer);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void decode(byte[] buffer, Counter counter) throws Exception {
        // Incoming lists are always parsed with the fixed 32-byte-name entry layout, never the
        // terminator-delimited one.
        setEntries(new AsciiFormatList(getSession()));
        getEntries().decode(buffer, counter);
    }

    public int[] getFormatIds() {
        return getEntries().getFormatIds();
    }

    public FormatListBase getEntries() {
        return entries;
    }

    public void setEntries(FormatListBase entries) {
        this.entries = entries;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public String toString() {
        // Format ids 1 and 13 give "FormatListPDU formats=1,13"; an empty list gives "formats="
        // via orElse.
        return "FormatListPDU formats=" + IntStream.of(getFormatIds()).mapToObj(Integer::toString).reduce((s, s2) -> s + "," + s2).orElse("");
    }
}

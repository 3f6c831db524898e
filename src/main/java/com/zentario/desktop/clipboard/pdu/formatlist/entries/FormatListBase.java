package com.zentario.desktop.clipboard.pdu.formatlist.entries;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;

import java.util.Map;

/**
 * Shared view of a format list so callers read ids and names without knowing the entry layout.
 */
public abstract class FormatListBase extends OutboundPacket {
    public FormatListBase(RdpSession session) {
        super(session);
    }

    public abstract int[] getFormatIds();

    public abstract Map<Integer, String> getFormatNames();

}

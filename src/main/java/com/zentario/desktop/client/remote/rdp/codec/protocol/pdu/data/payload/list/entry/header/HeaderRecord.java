package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.data.payload.list.entry.header;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.client.remote.rdp.codec.protocol.shared.records.field.header.HeaderRecordBase;

/**
 * A header record used in value records.
 */
public class HeaderRecord extends HeaderRecordBase {

    /**
     * Creates a new HeaderRecord.
     *
     * @param inSession the active session
     */
    public HeaderRecord(final RdpSession inSession) {
        // All fields and coding come from HeaderRecordBase; this class adds no members of its own.
        super(inSession);
    }
}

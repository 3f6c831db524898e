package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.data.payload.list;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.data.payload.list.entry.PayloadRecord;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * A container for a list of payload records.
 */
public class TripleValueRecord extends OutboundPacket {

    /** Lazy collection of record entries. */
    LinkedList<PayloadRecord> records = null;

    /**
     * Creates a new TripleValueRecord.
     *
     * @param inSession the active session
     */
    public TripleValueRecord(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Serializes the record list prefixed with its record count.
     *
     * @param inBuf the output buffer
     * @throws IOException on write failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws IOException {
        List<PayloadRecord> recordList = getRecords();
        int recordCount = recordList.size();
        // The count goes first so decode knows how many records follow; it pairs with the
        // readByteValue call in decode.
        inBuf.write(intToByteArray(recordCount));
        for (PayloadRecord record : recordList) {
            record.encode(inBuf);
        }
    }

    /**
     * Reads the record count and decodes that many PayloadRecords.
     *
     * @param bytes  the data
     * @param counter the read offset
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter) {
        PayloadRecord record = null;
        RdpSession currentSession = getSession();
        // Decoded records are appended to whatever the list already holds, so a zero count leaves
        // the list as it was.
        List<PayloadRecord> records = getRecords();
        int recordCount = readByteValue(bytes, counter);
        for (int i = 0; i < recordCount; i++) {
            // Each entry gets a new record, because every record keeps its own header, kind and
            // payload.
            record = new PayloadRecord(currentSession);
            record.decode(bytes, counter);
            records.add(record);
        }
    }

    /**
     * Returns the (lazily initialized) record list.
     *
     * @return the record entries
     */
    public LinkedList<PayloadRecord> getRecords() {
        // Created on first use, so callers never get null back, even before any decode.
        if (this.records == null) {
            this.records = new LinkedList<>();
        }
        return this.records;
    }
}

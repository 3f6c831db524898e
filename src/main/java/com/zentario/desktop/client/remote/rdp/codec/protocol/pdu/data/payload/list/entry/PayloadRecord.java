package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.data.payload.list.entry;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.data.payload.list.entry.header.HeaderRecord;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * A value record carrying a payload with a header.
 */
public class PayloadRecord extends OutboundPacket {

    /** Lazily-initialized header. */
    HeaderRecord header = null;

    /** The kind of the payload. */
    int kind = 0;

    /** The raw payload bytes. */
    byte[] payload = EMPTY;

    /**
     * Creates a new PayloadRecord.
     *
     * @param inSession the active session
     */
    public PayloadRecord(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Writes the header, the kind, the payload length,
     * followed by the payload bytes.
     *
     * @param inBuf the output buffer
     * @throws IOException on write failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws IOException {
        // The header comes first, and decode reads it first as well. Reordering either side shifts
        // every later field.
        getHeader().encode(inBuf);
        inBuf.write(intToByteArray(getKind()));
        byte[] payload = getPayload();
        // The length prefix is payload.length, so the reader knows how many bytes to take. An
        // empty payload writes 0 and no bytes.
        inBuf.write(intToBytesPair(payload.length, true));
        inBuf.write(payload);
    }

    /**
     * Decodes the header, kind and payload from the supplied data.
     *
     * @param bytes  the data
     * @param counter  the read offset
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter) {
        getHeader().decode(bytes, counter);
        setKind(readByteValue(bytes, counter));
        // The size read from the data decides how many bytes readBytes takes, and the counter then
        // sits just past the payload.
        int payloadSize = readIntCursor(bytes, counter, true);
        setPayload(readBytes(bytes, counter, payloadSize));
    }

    /**
     * Returns the payload kind.
     *
     * @return the kind
     */
    public int getKind() {
        return this.kind;
    }

    /**
     * Sets the payload kind.
     *
     * @param inKind the kind
     */
    public void setKind(final int inKind) {
        this.kind = inKind;
    }

    /**
     * Returns the payload bytes.
     *
     * @return the payload
     */
    public byte[] getPayload() {
        return this.payload;
    }

    /**
     * Sets the payload bytes.
     *
     * @param inPayload the payload
     */
    public void setPayload(final byte[] inPayload) {
        // The array is stored as given. encode reads its length, so a null here only fails at
        // encode time.
        this.payload = inPayload;
    }

    /**
     * Returns the (lazily initialized) header.
     *
     * @return the header
     */
    public HeaderRecord getHeader() {
        // Built on first access with this record's session.
        if (this.header == null) {
            this.header = new HeaderRecord(getSession());
        }
        return this.header;
    }
}

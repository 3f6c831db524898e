package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.params.PackedFieldMessage;

/**
 * A field message carrying two integer fields.
 */
public class Type14Message extends PackedFieldMessage {

    /** The first field. */
    int first = 0;

    /** The second field. */
    int second = 0;

    /**
     * Creates a new Type14Message.
     *
     * @param inSession the active session
     */
    public Type14Message(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Writes the packed header followed by the two integer fields.
     *
     * @param inBuf the output buffer
     * @throws Exception on any encoding failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws Exception {
        // The parent writes the packed header first, and decode reads it back in the same order.
        super.encode(inBuf);
        // The same false flag is passed to readIntCursor in decode. Changing it on one side alone
        // would misread both values.
        inBuf.write(intToBytesPair(getFirst(), false));
        inBuf.write(intToBytesPair(getSecond(), false));
    }

    /**
     * Reads the packed header followed by the two integer fields.
     *
     * @param bytes  the data
     * @param counter  the read offset
     * @throws Exception on any decoding failure
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter)
            throws Exception {
        super.decode(bytes, counter);
        // first is read before second, matching the order encode writes them.
        setFirst(readIntCursor(bytes, counter, false));
        setSecond(readIntCursor(bytes, counter, false));
    }

    /**
     * Returns the default numeric type of this message.
     *
     * @return 14
     */
    @Override
    public int defaultType() {
        // Type 14 is what the PackedFieldMessage base uses to tell this message apart.
        return 14;
    }

    /**
     * Returns the first field.
     *
     * @return the first value
     */
    public int getFirst() {
        return this.first;
    }

    /**
     * Sets the first field.
     *
     * @param inFirst the first value
     */
    public void setFirst(final int inFirst) {
        this.first = inFirst;
    }

    /**
     * Returns the second field.
     *
     * @return the second value
     */
    public int getSecond() {
        return this.second;
    }

    /**
     * Sets the second field.
     *
     * @param inSecond the second value
     */
    public void setSecond(final int inSecond) {
        this.second = inSecond;
    }
}

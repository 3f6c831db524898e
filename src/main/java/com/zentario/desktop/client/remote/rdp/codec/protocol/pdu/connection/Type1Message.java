package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.params.PackedFieldMessage;

/**
 * A field message carrying four fields.
 */
public class Type1Message extends PackedFieldMessage {

    /** The first field. */
    int first = 1;

    /** The second field. */
    int second = 0;

    /** The third field. */
    int third = 1;

    /** The fourth field. */
    int fourth = 0;

    /**
     * Creates a new Type1Message.
     *
     * @param inSession the active session
     */
    public Type1Message(final RdpSession inSession) {
        // With no setters called, encode writes first=1, second=0, third=1, fourth=0, the field
        // defaults.
        super(inSession);
    }

    /**
     * Writes the packed header followed by the four fields.
     *
     * @param inBuf the output buffer
     * @throws Exception on any encoding failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws Exception {
        // The fields are written first to fourth, and decode reads them in that same order after
        // the parent's header.
        super.encode(inBuf);
        // Each field uses intToByteArray here and readByteValue in decode. A change to one side
        // must be made on the other too.
        inBuf.write(intToByteArray(getFirst()));
        inBuf.write(intToByteArray(getSecond()));
        inBuf.write(intToByteArray(getThird()));
        inBuf.write(intToByteArray(getFourth()));
    }

    /**
     * Reads the packed header followed by the four fields.
     *
     * @param bytes  the data
     * @param counter  the read offset
     * @throws Exception on any decoding failure
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter)
            throws Exception {
        super.decode(bytes, counter);
        // These reads replace the 1/0/1/0 defaults, so decoded values win over anything set
        // before.
        setFirst(readByteValue(bytes, counter));
        setSecond(readByteValue(bytes, counter));
        setThird(readByteValue(bytes, counter));
        setFourth(readByteValue(bytes, counter));
    }

    /**
     * Returns the default numeric type of this message.
     *
     * @return 1
     */
    @Override
    public int defaultType() {
        // Type 1 identifies this message to the PackedFieldMessage base.
        return 1;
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

    /**
     * Returns the third field.
     *
     * @return the third value
     */
    public int getThird() {
        return this.third;
    }

    /**
     * Sets the third field.
     *
     * @param inThird the third value
     */
    public void setThird(final int inThird) {
        this.third = inThird;
    }

    /**
     * Returns the fourth field.
     *
     * @return the fourth value
     */
    public int getFourth() {
        return this.fourth;
    }

    /**
     * Sets the fourth field.
     *
     * @param inFourth the fourth value
     */
    public void setFourth(final int inFourth) {
        this.fourth = inFourth;
    }
}

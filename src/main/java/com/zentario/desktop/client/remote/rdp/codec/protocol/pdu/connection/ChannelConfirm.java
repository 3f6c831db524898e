package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.params.PackedFieldMessage;

/**
 * Channel confirm message with a code, a channel id, a length and an optional extra field.
 */
public class ChannelConfirm extends PackedFieldMessage {

    /** The flagged status. */
    boolean flagged = false;

    /** The channel confirmation code. */
    int code = 0;

    /** The channel id. */
    int channelId = 0;

    /** The length field. */
    int length = 0;

    /** The extra field (optional). */
    int extra = 0;

    /**
     * Creates a new ChannelConfirm.
     *
     * @param inSession the active session
     */
    public ChannelConfirm(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Writes the packed header followed by code, channel id, length and extra.
     *
     * @param inBuf the output buffer
     * @throws Exception on any encoding failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws Exception {
        super.encode(inBuf);
        // encode writes code, channel id, length and extra in the order decode reads them.
        byte[] codeBytes = intToByteArray(getCode());
        inBuf.write(codeBytes);
        inBuf.write(intToBytesPair(getChannelId(), false));
        inBuf.write(intToBytesPair(getLength(), false));
        // extra is always written, even when it is 0, while decode treats it as optional.
        inBuf.write(intToBytesPair(getExtra(), false));
    }

    /**
     * Reads the packed header followed by code, channel id, length and the
     * optional extra field when present.
     *
     * @param bytes the data
     * @param counter the read offset
     * @throws Exception on any decoding failure
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter)
            throws Exception {
        super.decode(bytes, counter);
        setFlagged(sameValue(getLowBits(), 2));
        int word2 = bitsToInt(getLowBits(), 0);
        // The code combines the next byte with the word shifted up, dropping the low five bits.
        int lastByte = readByteValue(bytes, counter);
        // << binds tighter than |, so the word is shifted first. For example, byte 0x40 with word
        // 0x01 gives 0x140 >> 5 = 10.
        setCode((lastByte | word2 << 8) >> 5);

        // Read channel_id
        setChannelId(readIntCursor(bytes, counter, false));

        // Read length
        setLength(readIntCursor(bytes, counter, false));

        // extra is read only when at least two bytes remain.
        if (hasRemaining(bytes, counter, 2)) {
            setExtra(readIntCursor(bytes, counter, false));
        } else {
            // extra is reset to 0 so that a reused object never keeps a value from an earlier
            // decode.
            setExtra(0);
        }
    }
    /**
     * Returns the default numeric type of this message.
     *
     * @return 15
     */
    @Override
    public int defaultType() {
        // Type 15 identifies this message to the PackedFieldMessage base.
        return 15;
    }

    /**
     * Returns the flagged status.
     *
     * @return the flagged flag
     */
    public boolean isFlagged() {
        return this.flagged;
    }

    /**
     * Sets the flagged status.
     *
     * @param inFlagged the flagged flag
     */
    public void setFlagged(final boolean inFlagged) {
        this.flagged = inFlagged;
    }

    /**
     * Returns the code value.
     *
     * @return the code
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Sets the code value.
     *
     * @param inCode the code
     */
    public void setCode(final int inCode) {
        this.code = inCode;
    }

    /**
     * Returns the channel id.
     *
     * @return the channel id
     */
    public int getChannelId() {
        return this.channelId;
    }

    /**
     * Sets the channel id.
     *
     * @param inChannelId the channel id
     */
    public void setChannelId(final int inChannelId) {
        this.channelId = inChannelId;
    }

    /**
     * Returns the length value.
     *
     * @return the length
     */
    public int getLength() {
        return this.length;
    }

    /**
     * Sets the length value.
     *
     * @param inLength the length
     */
    public void setLength(final int inLength) {
        this.length = inLength;
    }

    /**
     * Returns the extra value.
     *
     * @return the extra
     */
    public int getExtra() {
        return this.extra;
    }

    /**
     * Sets the extra value.
     *
     * @param inExtra the extra
     */
    public void setExtra(final int inExtra) {
        this.extra = inExtra;
    }
}

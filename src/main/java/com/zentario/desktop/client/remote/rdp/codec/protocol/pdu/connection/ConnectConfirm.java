package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.params.PackedFieldMessage;
import com.zentario.desktop.rdp.channel.io.UserHandler;

/**
 * Connect confirm response.
 */
public class ConnectConfirm extends PackedFieldMessage {

    /** The enabled flag. */
    boolean enabled = false;

    /** The confirmation code. */
    int code = 0;

    /** The confirmed channel id. */
    int channelId = 0;

    /**
     * Creates a new ConnectConfirm.
     *
     * @param inSession the active session
     */
    public ConnectConfirm(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Writes the packed header followed by a zero byte and the channel id.
     *
     * @param inBuf the output buffer
     * @throws Exception on any encoding failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws Exception {
        super.encode(inBuf);
        // A zero is always written where decode reads the code, so getCode() is never sent.
        byte[] codeBytes = intToByteArray(0);
        inBuf.write(codeBytes);
        inBuf.write(intToBytesPair(getChannelId(), false));
    }

    /**
     * Reads the packed header followed by the code and the channel id,
     * then registers a user handler for the channel.
     *
     * @param bytes the data
     * @param counter the read offset
     * @throws Exception on any decoding failure
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter)
            throws Exception {
        super.decode(bytes, counter);
        RdpSession currentSession = getSession();
        setEnabled(sameValue(getLowBits(), 2));
        int word3 = bitsToInt(getLowBits(), 0);
        // The code combines the next byte with the word shifted up, dropping the low five bits.
        int byte1 = readByteValue(bytes, counter);
        // << binds tighter than |, so the word is shifted first. For example, byte 0x40 with word
        // 0x01 gives 0x140 >> 5 = 10.
        setCode((byte1 | word3 << 8) >> 5);
        setChannelId(readIntCursor(bytes, counter, false));
        UserHandler channel = new UserHandler(currentSession);
        // The handler's user id is the channel id plus 1001. For example, channel 6 gives 1007,
        // and that id is the map key.
        channel.setSequence(getChannelId() + 1001);
        // put replaces any handler already stored under the same user id.
        currentSession.getChannels().put(channel.getSequence(), channel);
        // The session records the raw channel id, not the offset user id.
        currentSession.setMcsChannelId(getChannelId());
    }

    /**
     * Returns the default numeric type of this message.
     *
     * @return 11
     */
    @Override
    public int defaultType() {
        // Type 11 identifies this message to the PackedFieldMessage base.
        return 11;
    }

    /**
     * Returns whether this confirmation is enabled.
     *
     * @return the enabled flag
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Sets whether this confirmation is enabled.
     *
     * @param inEnabled the enabled flag
     */
    public void setEnabled(final boolean inEnabled) {
        this.enabled = inEnabled;
    }

    /**
     * Returns the confirmation code.
     *
     * @return the code
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Sets the confirmation code.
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
}

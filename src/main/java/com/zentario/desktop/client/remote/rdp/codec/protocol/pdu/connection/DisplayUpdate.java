package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.messages.DataMessage;
import com.zentario.desktop.protocol.params.TaggedMessage;

/**
 * A display update message (tagged message wrapping a DataMessage body).
 */
public class DisplayUpdate extends TaggedMessage {

    /** Lazily-initialized wrapped DataMessage body. */
    DataMessage message = null;

    /**
     * Creates a new DisplayUpdate.
     *
     * @param inSession the active session
     */
    public DisplayUpdate(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Reads the tag, length and a nested DataMessage.
     *
     * @param bytes  the data
     * @param counter  the read offset
     * @throws Exception on any decoding failure
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter)
            throws Exception {
        super.decode(bytes, counter);
        int contentLength = readLength(bytes, counter);
        // The body is copied out and decoded with a new cursor starting at 0, so it cannot read
        // past contentLength. The outer counter always advances by the full length.
        byte[] contentBytes = readBytes(bytes, counter, contentLength);
        getMessage().decode(contentBytes, newCursor());
    }

    /**
     * Writes the tag, length and a nested serialized DataMessage.
     *
     * @param inBuf the output buffer
     * @throws Exception on any encoding failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws Exception {
        super.encode(inBuf);
        // The body is serialized first so its length can be written ahead of it.
        byte[] contentBytes = getMessage().toBytes();
        inBuf.write(encodeLength(contentBytes.length));
        inBuf.write(contentBytes);
    }

    /**
     * Returns the default tag value (102).
     *
     * @return 102
     */
    @Override
    public int defaultTag() {
        // Tag 102 is what TaggedMessage uses to identify this message.
        return 102;
    }

    /**
     * Returns the (lazily-initialized) DataMessage.
     *
     * @return the data message body
     */
    public DataMessage getMessage() {
        // Created on first access with this message's session.
        if (this.message == null) {
            this.message = new DataMessage(getSession());
        }
        return this.message;
    }
}

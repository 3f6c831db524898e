package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.messages.ConnectionMessage;
import com.zentario.desktop.protocol.params.TaggedMessage;

/**
 * A tagged message wrapping a ConnectionMessage body.
 */
public class Type101Message extends TaggedMessage {

    /** The wrapped connection message body. */
    ConnectionMessage message = null;

    /**
     * Creates a new Type101Message.
     *
     * @param inSession the active session
     */
    public Type101Message(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Returns the default tag value (101).
     *
     * @return 101
     */
    @Override
    public int defaultTag() {
        return 101;
    }

    /**
     * Writes the tag followed by a length-prefixed serialized ConnectionMessage.
     *
     * @param inBuf the output buffer
     * @throws Exception on any encoding failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws Exception {
        // The superclass writes the tag from defaultTag before the body.
        super.encode(inBuf);
        // The body is serialized first so its length can be written ahead of it.
        byte[] contentBytes = getMessage().toBytes();
        inBuf.write(encodeLength(contentBytes.length));
        inBuf.write(contentBytes);
    }

    /**
     * Reads the tag, length and ConnectionMessage body.
     *
     * @param bytes  the data
     * @param counter  the read offset
     * @throws Exception on any decoding failure
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter)
            throws Exception {
        super.decode(bytes, counter);
        // The length is read but not kept. The body decodes straight from the shared buffer with
        // the same counter, so its own decoder decides how far it reads.
        readLength(bytes, counter);
        getMessage().decode(bytes, counter);
    }

    /**
     * Returns the (lazily-initialized) body.
     *
     * @return the ConnectionMessage body
     */
    public ConnectionMessage getMessage() {
        // Created on first access with this message's session.
        if (this.message == null) {
            this.message = new ConnectionMessage(getSession());
        }
        return this.message;
    }
}

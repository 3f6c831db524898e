package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Typed packet header (type, flags, length).
 */
public class TypedHeader extends OutboundPacket {

    /** The packet type value. */
    int type = defaultType();

    /** The flags value. */
    int flags = defaultFlags();

    /** The length value. */
    int length = defaultLength();

    /**
     * Creates a new TypedHeader.
     *
     * @param inSession the active session
     */
    public TypedHeader(final RdpSession inSession) {
        // Fields take their values from the default methods while the object is being built,
        // before a subclass constructor body runs. Overrides must therefore return constants
        // rather than read subclass fields.
        super(inSession);
    }

    /**
     * Returns the default packet type.
     *
     * @return 0
     */
    public int defaultType() {
        return 0;
    }

    /**
     * Returns the default flags value.
     *
     * @return 0
     */
    public int defaultFlags() {
        return 0;
    }

    /**
     * Returns the default length value.
     *
     * @return 0
     */
    public int defaultLength() {
        return 0;
    }

    /**
     * Writes the type, flags and length fields.
     *
     * @param inBuf the output buffer
     * @throws IOException on write failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws IOException {
        // type and flags use intToByteArray, while length uses intToBytesPair with true. decode
        // mirrors this with readByteValue and readIntCursor(true).
        inBuf.write(intToByteArray(getType()));
        inBuf.write(intToByteArray(getFlags()));
        inBuf.write(intToBytesPair(getLength(), true));
    }

    /**
     * Reads the type, flags and length fields.
     *
     * @param bytes the data
     * @param counter the read offset
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter) {
        // The read order type, flags, length must match encode. Each read moves the shared counter
        // forward.
        setType(readByteValue(bytes, counter));
        setFlags(readByteValue(bytes, counter));
        setLength(readIntCursor(bytes, counter, true));
    }

    /**
     * Returns the packet type.
     *
     * @return the type
     */
    public int getType() {
        return this.type;
    }

    /**
     * Sets the packet type.
     *
     * @param inType the type
     */
    public void setType(final int inType) {
        this.type = inType;
    }

    /**
     * Returns the flags value.
     *
     * @return the flags
     */
    public int getFlags() {
        return this.flags;
    }

    /**
     * Sets the flags value.
     *
     * @param inFlags the flags
     */
    public void setFlags(final int inFlags) {
        this.flags = inFlags;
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
     * Returns a debug representation.
     *
     * @return a human readable header summary
     */
    @Override
    public String toString() {
        // For debug output only; nothing is parsed back from this text.
        return "Type=" + getType()
                + ", Flags=" + getFlags()
                + ", Length=" + getLength();
    }
}

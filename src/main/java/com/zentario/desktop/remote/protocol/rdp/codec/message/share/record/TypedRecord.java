package com.zentario.desktop.remote.protocol.rdp.codec.message.share.record;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Header of an X.224 negotiation structure (RDP_NEG_REQ, RDP_CORRELATION_INFO): type, flags and
 * length, written only while the record is marked present (setFlag 1, the default).
 */
public abstract class TypedRecord extends OutboundPacket
{
    int present = 1;
    int flags = 0;

    public TypedRecord(RdpSession settings)
    {
        super(settings);
    }

    public abstract int getType();

    public abstract int getOffset();

    public abstract int getSize();

    /**
     * Subclasses write their fields after this header, so they check isPresent first.
     */
    @Override
    public void encode(PacketBuffer out) throws IOException
    {
        if (isPresent())
        {
            out.write(getType());
            out.write(getFlags());
            out.write(intToBytesPair(getSize(), true));
        }
    }

    @Override
    public void decode(byte[] data, Counter input)
    {
        readByteValue(data, input);
        setReserved(readByteValue(data, input));
        readIntCursor(data, input, true);
        setFlag(1);
    }

    public boolean isPresent()
    {
        return present != 0;
    }

    /**
     * @param present 0 leaves the record off the wire
     */
    public void setFlag(int present)
    {
        this.present = present;
    }

    /**
     * @return the flags byte
     */
    public int getFlags()
    {
        return flags;
    }

    /**
     * Sets the flags byte, which no structure of the client sets yet.
     */
    public void setReserved(int flags)
    {
        this.flags = flags;
    }
}

package com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.stats.named;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class NamedRecord extends OutboundPacket
{
    String name = defaultName();
    int length = 0;

    public abstract String defaultName();

    public NamedRecord(RdpSession settings)
    {
        super(settings);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException
    {
        out.write(readBytesTail(getName2().getBytes(StandardCharsets.US_ASCII), 7));
        out.write(TERMINATOR);// Termination
        out.write(intToBytesQuad(getLength(), true));
    }

    @Override
    public void decode(byte[] data, Counter input)
    {
        setName(new String(readBytes(data, input, 8), StandardCharsets.US_ASCII).trim());
        setLength(readLongLow(data, input, true));
    }

    public String getName2()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

}

package com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.typed;

import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.TypedRecord;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class DualBlobRecord extends TypedRecord
{
    byte[] first = DEFAULT_BLOCK;
    byte[] second = DEFAULT_BLOCK;

    public DualBlobRecord(RdpSession settings)
    {
        super(settings);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException
    {
        super.encode(out);
        if (!isPresent())
            return;
        out.write(readBytesTail(getFirst(), 16));
        out.write(readBytesTail(getSecond(), 16));
    }

    @Override
    public void decode(byte[] data, Counter input)
    {
        super.decode(data, input);
        first = readBytes(data, input, 16);
        second = readBytes(data, input, 16);
    }

    @Override
    public int getType()
    {
        return 0x06;
    }

    @Override
    public int getOffset()
    {
        return 0;
    }

    @Override
    public int getSize()
    {
        return 4 + 16 + 16;
    }

    public byte[] getFirst()
    {
        return first;
    }

    public void setFirst(byte[] first)
    {
        this.first = first;
    }

    public byte[] getSecond()
    {
        return second;
    }

    public void setSecond(byte[] second)
    {
        this.second = second;
    }

}

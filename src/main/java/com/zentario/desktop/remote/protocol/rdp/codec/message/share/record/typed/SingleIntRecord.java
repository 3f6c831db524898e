package com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.typed;

import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.TypedRecord;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class SingleIntRecord extends TypedRecord
{
    int value = 0;

    public SingleIntRecord(RdpSession settings)
    {
        super(settings);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException
    {
        super.encode(out);
        if (isPresent())
            out.write(intToBytesQuad(getValue(), true));
    }

    @Override
    public void decode(byte[] data, Counter input)
    {
        super.decode(data, input);
        value = readLongLow(data, input, true);
    }

    @Override
    public int getType()
    {
        return 1;
    }

    @Override
    public int getOffset()
    {
        return 0;
    }

    @Override
    public int getSize()
    {
        return 4 + 4;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }
}

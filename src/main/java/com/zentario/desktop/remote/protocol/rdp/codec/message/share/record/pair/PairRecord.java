package com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.pair;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class PairRecord extends PduEnvelope
{
    int first = 1;
    int second = 0;

    public PairRecord(RdpSession context)
    {
        super(context);
    }

    @Override
    public void writeDetail(PacketBuffer out) throws IOException
    {
        out.write(intToBytesPair(getFirst(), true));
        out.write(intToBytesPair(getSecond(), true));
    }

    @Override
    public void decode(byte[] data, Counter input)
    {
        setFirst(readIntCursor(data, input, true));
        setSecond(readIntCursor(data, input, true));
    }

    @Override
    public int getDetailType()
    {
        return 31;
    }

    public int getFirst()
    {
        return first;
    }

    public void setFirst(int first)
    {
        this.first = first;
    }

    public int getSecond()
    {
        return second;
    }

    public void setSecond(int second)
    {
        this.second = second;
    }

}

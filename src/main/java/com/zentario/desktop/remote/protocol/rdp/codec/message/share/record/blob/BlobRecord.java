package com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.blob;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class BlobRecord extends OutboundPacket
{
    byte[] data = DEFAULT_PAYLOAD;

    public BlobRecord(RdpSession session)
    {
        super(session);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException
    {
        byte[] data = getData();
        out.write(intToBytesQuad(data.length + PAYLOAD_TERMINATOR.length, true));
        out.write(data);
        out.write(PAYLOAD_TERMINATOR);//Termination
    }

    @Override
    public void decode(byte[] data, Counter input)
    {
    }

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

}

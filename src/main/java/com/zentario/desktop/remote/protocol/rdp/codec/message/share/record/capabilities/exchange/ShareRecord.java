package com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.capabilities.exchange;

import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.capabilities.collection.CapabilityContainer;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.TypedBlock;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduMessage;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

public class ShareRecord extends PduMessage
{
    int shareId = 0;
    int sourceLength = 0;
    String sourceDescriptor = "";
    int capabilityCount = 0;
    int combinedLength = 0;
    LinkedList<ContainerBlock> capabilities = null;

    public ShareRecord(RdpSession rdpSession)
    {
        super(rdpSession);
    }

    @Override
    public void writeBody(PacketBuffer out) throws IOException
    {
        LinkedList<ContainerBlock> capabilities = getCapabilities();
        byte[] encCapabilities = encodeCapabilities(capabilities);

        out.write(intToBytesQuad(getShareId(), true));
        out.write(intToBytesPair(getSourceLength(), true));
        byte[] descriptor = getSourceDescriptor().getBytes(StandardCharsets.US_ASCII);
        out.write(intToBytesPair(descriptor.length + 1, true));
        out.write(intToBytesPair(encCapabilities.length + 4, true));
        out.write(descriptor);
        out.write(TERMINATOR);
        out.write(intToBytesPair(capabilities.size(), true));
        out.write(intToBytesPair(getCombinedLength(), true));
        out.write(encCapabilities);
    }

    @Override
    public void decode(byte[] data, Counter counter) throws Exception
    {
        CapabilityContainer codecContext = (CapabilityContainer) getContext().findObject(CapabilityContainer.class);
        getHeader().decode(data, counter);
        TypedBlock block = null;
        ContainerBlock code = null;
        RdpSession settings2 = getContext();

        setShareId(readLongLow(data, counter, true));
        setSourceLength(readIntCursor(data, counter, true));
        int descriptorLength = readIntCursor(data, counter, true);
        // length of the capability data, not kept
        readIntCursor(data, counter, true);
        setSourceDescriptor(new String(readBytes(data, counter, descriptorLength), StandardCharsets.US_ASCII).trim());
        setCapabilityCount(capabilityCount = readIntCursor(data, counter, true));
        setCombinedLength(readIntCursor(data, counter, true));

        for (int i = 0; i < capabilityCount; i++)
        {
            block = new TypedBlock(settings2);
            block.decode(data, counter);
            OutboundPacket tmp = codecContext.setHeader(block);
            if (tmp != null && tmp instanceof ContainerBlock)
            {
                code = (ContainerBlock) tmp;
                if (block.getData().length > 0)
                    code.decode(block.getData(), newCursor());
                getCapabilities().add(code);
            }
        }
    }

    public byte[] encodeCapabilities(LinkedList<ContainerBlock> capabilities) throws IOException
    {
        PacketBuffer w = newOutputBuffer();
        for (ContainerBlock c : capabilities)
            c.encode(w);

        byte[] mem = w.toByteArray();
        w.close();
        return mem;
    }

    @Override
    public int getPduType()
    {
        return 3;
    }

    public LinkedList<ContainerBlock> getCapabilities()
    {
        if (capabilities == null)
            capabilities = new LinkedList<ContainerBlock>();
        return capabilities;
    }

    public int getShareId()
    {
        return shareId;
    }

    public void setShareId(int shareId)
    {
        this.shareId = shareId;
    }

    public int getSourceLength()
    {
        return sourceLength;
    }

    public void setSourceLength(int sourceLength)
    {
        this.sourceLength = sourceLength;
    }

    public String getSourceDescriptor()
    {
        return sourceDescriptor;
    }

    public void setSourceDescriptor(String sourceDescriptor)
    {
        this.sourceDescriptor = sourceDescriptor;
    }

    public int getCapabilityCount()
    {
        return capabilityCount;
    }

    public void setCapabilityCount(int capabilityCount)
    {
        this.capabilityCount = capabilityCount;
    }

    public int getCombinedLength()
    {
        return combinedLength;
    }

    public void setCombinedLength(int combinedLength)
    {
        this.combinedLength = combinedLength;
    }

}

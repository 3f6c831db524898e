package com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.capabilities.collection;

import com.zentario.desktop.core.remote.protocol.codec.image.model.settings.records.counter.CompositeRecord;
import com.zentario.desktop.core.remote.protocol.codec.image.model.settings.records.counter.CounterRecord;
import com.zentario.desktop.image.settings.CountedRecord;
import com.zentario.desktop.image.settings.ExtendedSettings;
import com.zentario.desktop.image.settings.FlagSettings;
import com.zentario.desktop.image.settings.FlaggedRecord;
import com.zentario.desktop.image.settings.GeneralSettings;
import com.zentario.desktop.image.settings.SmallSetting;
import com.zentario.desktop.image.settings.StatusRecord;
import com.zentario.desktop.image.settings.SubtitleTable;
import com.zentario.desktop.image.settings.TextSettings;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.DefaultedIntPairRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.FlagsAndCounters;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.FourFlagRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.OffsetValueRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.RecordHolder;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.ScaledValueRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.TripleValueRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.WideIntPairRecord;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.TypedBlock;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduMessage;
import com.zentario.desktop.rdp.client.protocol.codec.messages.graphics.records.TripleRecord;
import com.zentario.desktop.rdp.client.integer.IntegerData;
import com.zentario.desktop.rdp.client.integer.TripleIntData;
import com.zentario.desktop.rdp.client.single.SingleIntData;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RawElement;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapabilityContainer extends PduMessage
{
    private final static Logger logger = LoggerFactory.getLogger(CapabilityContainer.class);
    int shareId = 0;
    int sourceLength = 0;
    int combinedLength = 0;
    String sourceDescriptor = "";
    int capabilityCount = 0;
    int sessionTag = 0;
    LinkedList<ContainerBlock> capabilities = null;
    int sessionId = 0;

    public CapabilityContainer(RdpSession session)
    {
        super(session);
    }

    @Override
    public void writeBody(PacketBuffer out) throws IOException
    {
        out.write(intToBytesQuad(getShareId(), true));
        byte[] descriptor = (getSourceDescriptor() + "\0").getBytes(StandardCharsets.US_ASCII);
        out.write(intToBytesPair(descriptor.length, true));
        PacketBuffer cap_buf = newOutputBuffer();
        cap_buf.write(intToBytesPair(getCapabilities().size(), true));
        cap_buf.write(intToBytesPair(getSessionTag(), true));
        for (ContainerBlock c : getCapabilities())
            c.encode(cap_buf);
        cap_buf.close();
        byte[] capdata = cap_buf.toByteArray();
        out.write(intToBytesPair(capdata.length, true));
        out.write(descriptor);
        out.write(capdata);
        out.write(intToBytesQuad(getSessionId(), true));
    }

    @Override
    public void decode(byte[] buf, Counter counter) throws Exception
    {
        TypedBlock block = null;
        ContainerBlock code = null;
        RdpSession settings2 = getContext();

        setShareId(readLongLow(buf, counter, true));
        setSourceLength(readIntCursor(buf, counter, true));
        setCombinedLength(readIntCursor(buf, counter, true));
        setSourceDescriptor(new String(readBytes(buf, counter, getSourceLength()), StandardCharsets.US_ASCII).trim());
        setCapabilityCount(capabilityCount = readIntCursor(buf, counter, true));
        setSessionTag(readIntCursor(buf, counter, true));

        for (int i = 0; i < capabilityCount; i++)
        {
            block = new TypedBlock(settings2);
            block.decode(buf, counter);
            OutboundPacket result = setHeader(block);
            if (result != null && result instanceof ContainerBlock)
            {
                code = (ContainerBlock) result;
                if (block.getData().length > 0)
                    code.decode(block.getData(), newCursor());
                getCapabilities().add(code);
            }
        }

        setSessionId(readLongLow(buf, counter, true));
    }

    public ContainerBlock findCapability(Class<? extends ContainerBlock> clazz)
    {
        for (ContainerBlock c : getCapabilities())
            if (clazz.isInstance(c))
                return c;
        return null;
    }

    @Override
    public int getPduType()
    {
        return 1;
    }

    public OutboundPacket setHeader(TypedBlock header)
    {
        OutboundPacket result = null;

        switch (header.getType())
        {
        case 1:
            result = new ExtendedSettings(getContext());
            break;
        case 2:
            result = new GeneralSettings(getContext());
            break;
        case 3:
            result = new StatusRecord(getContext());
            break;
        case 4:
            result = new CounterRecord(getContext());
            break;
        case 5:
            result = new FlagsAndCounters(getContext());
            break;
        case 7:
            result = new FourFlagRecord(getContext());
            break;
        case 8:
            result = new FlaggedRecord(getContext());
            break;
        case 9:
            result = new com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.PairRecord(getContext());
            break;
        case 10:
            result = new com.zentario.desktop.rdp.client.protocol.codec.messages.graphics.records.PairRecord(getContext());
            break;
        case 12:
            result = new com.zentario.desktop.image.settings.PairRecord(getContext());
            break;
        case 13:
            result = new TextSettings(getContext());
            break;
        case 14:
            result = new DefaultedIntPairRecord(getContext());
            break;
        case 15:
            result = new SmallSetting(getContext());
            break;
        case 16:
            result = new SubtitleTable(getContext());
            break;
        case 17:
            result = new FlagSettings(getContext());
            break;
        case 18:
            result = new TripleValueRecord(getContext());
            break;
        case 19:
            result = new CompositeRecord(getContext());
            break;
        case 20:
            result = new CountedRecord(getContext());
            break;
        case 21:
            result = new TripleRecord(getContext());
            break;
        case 22:
            result = new com.zentario.desktop.rdp.client.protocol.codec.messages.graphics.records.CompositeRecord(getContext());
            break;
        case 23:
            result = new IntegerData(getContext());
            break;
        case 24:
            result = new TripleIntData(getContext());
            break;
        case 25:
            result = new com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.SingleIntRecord(getContext());
            break;
        case 26:
            result = new ScaledValueRecord(getContext());
            break;
        case 27:
            result = new OffsetValueRecord(getContext());
            break;
        case 28:
            result = new WideIntPairRecord(getContext());
            break;
        case 29:
            result = new RecordHolder(getContext());
            break;
        case 30:
            result = new SingleIntData(getContext());
            break;
        default:
            result = new RawElement(getContext());
            logger.warn("Capability type " + header.getType() + " not found.");
            break;
        }

        if (result instanceof ContainerBlock)
            ((ContainerBlock) result).setInner(header);

        if (result == null)
        {
            result = new RawElement(getContext());
            logger.warn("Capability type " + header.getType() + " not found.");
        }
        else
            result.setSettings(getSettings());

        return result;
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

    public int getCombinedLength()
    {
        return combinedLength;
    }

    public void setCombinedLength(int combinedLength)
    {
        this.combinedLength = combinedLength;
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

    public int getSessionTag()
    {
        return sessionTag;
    }

    public void setSessionTag(int sessionTag)
    {
        this.sessionTag = sessionTag;
    }

    public int getSessionId()
    {
        return sessionId;
    }

    public void setSessionId(int sessionId)
    {
        this.sessionId = sessionId;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Share Id=" + getShareId()).append("\r\n");
        sb.append("Length Source Descriptor=" + getSourceLength()).append("\r\n");
        sb.append("Length Combined Capabilities=" + getCombinedLength()).append("\r\n");
        sb.append("Source Descriptor=" + getSourceDescriptor()).append("\r\n");
        sb.append("Number Capabilities=" + getCapabilityCount()).append("\r\n");
        sb.append("Sapability Sets(" + getCapabilities().size() + ")=" + getCapabilities()).append("\r\n");
        sb.append("Session Id=" + getSessionId());
        return sb.toString();
    }

}

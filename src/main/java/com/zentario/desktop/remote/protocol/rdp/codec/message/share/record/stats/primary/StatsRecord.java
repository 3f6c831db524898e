package com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.stats.primary;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class StatsRecord extends OutboundPacket
{
    int typeId = 0;
    int sizeInfo = 0;
    int majorVersion = 0;
    int minorVersion = 0;
    int buildNumber = 0;

    public StatsRecord(RdpSession settings)
    {
        super(settings);
    }

    @Override
    public void encode(PacketBuffer buf) throws IOException
    {
        buf.write(intToBytesQuad(getTypeId(), true));
        buf.write(intToBytesQuad(getSizeInfo(), true));
        buf.write(intToBytesQuad(getMajorVersion(), true));
        buf.write(intToBytesQuad(getMinorVersion(), true));
        buf.write(intToBytesQuad(getBuildNumber(), true));
    }

    @Override
    public void decode(byte[] data, Counter cursor)
    {
    }

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId(int typeId)
    {
        this.typeId = typeId;
    }

    public int getSizeInfo()
    {
        return sizeInfo;
    }

    public void setSizeInfo(int sizeInfo)
    {
        this.sizeInfo = sizeInfo;
    }

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public void setMajorVersion(int majorVersion)
    {
        this.majorVersion = majorVersion;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    public void setMinorVersion(int minorVersion)
    {
        this.minorVersion = minorVersion;
    }

    public int getBuildNumber()
    {
        return buildNumber;
    }

    public void setBuildNumber(int buildNumber)
    {
        this.buildNumber = buildNumber;
    }

}

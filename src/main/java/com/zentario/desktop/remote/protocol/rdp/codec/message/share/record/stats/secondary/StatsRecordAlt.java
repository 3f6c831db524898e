package com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.stats.secondary;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class StatsRecordAlt extends OutboundPacket
{
    int typeId = 0;
    int sizeInfo = 0;
    int majorVersion = 0;
    int minorVersion = 0;
    int buildNumber = 0;

    public StatsRecordAlt(RdpSession rdpSession)
    {
        super(rdpSession);
    }

    @Override
    public void encode(PacketBuffer wrapper) throws IOException
    {
        wrapper.write(intToBytesQuad(getTypeId(), true));
        wrapper.write(intToBytesQuad(getSizeInfo(), true));
        wrapper.write(intToBytesQuad(getMajorVersion(), true));
        wrapper.write(intToBytesQuad(getMinorVersion(), true));
        wrapper.write(intToBytesQuad(getBuildNumber(), true));
    }

    @Override
    public void decode(byte[] data, Counter counter)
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

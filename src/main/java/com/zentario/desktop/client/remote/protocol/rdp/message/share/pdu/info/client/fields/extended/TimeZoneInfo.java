package com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields.extended;

import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields.extended.timezone.SystemTime;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * TS_TIME_ZONE_INFORMATION (172 bytes): bias, the standard and daylight names (32 UTF-16LE
 * characters each), dates and biases.
 */
public class TimeZoneInfo extends OutboundPacket {
    int bias = 0, standardBias = 0, daylightBias = 0;
    String standardName = "", daylightName = "";
    SystemTime standardDate = null, daylightDate = null;

    public TimeZoneInfo(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        out.write(intToBytesQuad(bias, true));
        out.write(padBytes(standardName.getBytes(StandardCharsets.UTF_16LE), 64));
        getStandardDate().encode(out);
        out.write(intToBytesQuad(standardBias, true));
        out.write(padBytes(daylightName.getBytes(StandardCharsets.UTF_16LE), 64));
        getDaylightDate().encode(out);
        out.write(intToBytesQuad(daylightBias, true));
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
    }

    public void setBias(int bias) {
        this.bias = bias;
    }

    public void setStandardName(String standardName) {
        this.standardName = standardName;
    }

    public void setStandardBias(int standardBias) {
        this.standardBias = standardBias;
    }

    public void setDaylightName(String daylightName) {
        this.daylightName = daylightName;
    }

    public void setDaylightBias(int daylightBias) {
        this.daylightBias = daylightBias;
    }

    public SystemTime getStandardDate() {
        if (standardDate == null) {
            standardDate = new SystemTime(getContext());
        }
        return standardDate;
    }

    public SystemTime getDaylightDate() {
        if (daylightDate == null) {
            daylightDate = new SystemTime(getContext());
        }
        return daylightDate;
    }
}

package com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields;

import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields.extended.TimeZoneInfo;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * TS_EXTENDED_INFO_PACKET: address family, client address and directory (UTF-16LE with their
 * terminator counted), time zone, session id and performance flags; no auto-reconnect cookie.
 */
public class ExtendedInfo extends OutboundPacket {
    int addressFamily = 2;
    String clientAddress = "";
    String clientDirectory = "";
    int sessionId = 0;
    int performanceFlags = 0;
    TimeZoneInfo timeZone = null;

    public ExtendedInfo(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        byte[] address = InfoFields.utf16(clientAddress);
        byte[] directory = InfoFields.utf16(clientDirectory);
        out.write(intToBytesPair(addressFamily, true));
        out.write(intToBytesPair(address.length + 2, true));
        out.write(address);
        out.write(NULL_TERMINATOR);
        out.write(intToBytesPair(directory.length + 2, true));
        out.write(directory);
        out.write(NULL_TERMINATOR);
        getTimeZone().encode(out);
        out.write(intToBytesQuad(sessionId, true));
        out.write(intToBytesQuad(performanceFlags, true));
        out.write(intToBytesPair(0, true));
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
    }

    public void setAddressFamily(int addressFamily) {
        this.addressFamily = addressFamily;
    }

    public void setClientAddress(String clientAddress) {
        this.clientAddress = clientAddress;
    }

    public void setClientDirectory(String clientDirectory) {
        this.clientDirectory = clientDirectory;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setPerformanceFlags(int performanceFlags) {
        this.performanceFlags = performanceFlags;
    }

    public TimeZoneInfo getTimeZone() {
        if (timeZone == null) {
            timeZone = new TimeZoneInfo(getContext());
        }
        return timeZone;
    }
}

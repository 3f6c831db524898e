/*
 * One variable-length format list record: an int format id followed by name bytes that run up to
 * NULL_TERMINATOR; unlike AsciiFormatEntry, failures in encode and decode propagate rather than
 * being caught.
 */
package com.zentario.desktop.clipboard.pdu.formatlist.entries.unicode;

import com.zentario.desktop.clipboard.pdu.formatlist.entries.FormatEntry;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UnicodeFormatEntry extends OutboundPacket implements FormatEntry {
    int formatId = 0;
    /**
     * Starts as EMPTY_NAME, so an entry encoded without a name writes that value followed by the
     * terminator.
     */
    byte[] formatName = EMPTY_NAME;

    public UnicodeFormatEntry(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer packetBuffer) throws IOException {
        packetBuffer.write(encodeInt(getFormatId(), true));
        // The terminator is appended after the stored bytes so that decode's readUntil can find
        // where the name ends.
        packetBuffer.write(getFormatNameBytes());
        packetBuffer.write(NULL_TERMINATOR);
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        setFormatId(readInt(buffer, counter, true));
        setFormatNameBytes(readUntil(buffer, counter, NULL_TERMINATOR));
    }

    @Override
    public int getFormatId() {
        return formatId;
    }

    @Override
    public String getFormatName() {
        // Decoded as UTF-16LE with no fallback, unlike AsciiFormatEntry.
        return new String(formatName, StandardCharsets.UTF_16LE);
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    public byte[] getFormatNameBytes() {
        return formatName;
    }

    public void setFormatNameBytes(byte[] formatName) {
        this.formatName = formatName;
    }


    @Override
    public String toString() {
        return "Format Id=" + getFormatId() + ", Format Name=\r\n" + toBase64(getFormatNameBytes());
    }
}

/*
 * One fixed-size format list record: an int format id followed by a 32-byte name field, with
 * encode and decode each swallowing any exception so a failure leaves the buffer or fields partly
 * written without notice.
 */
package com.zentario.desktop.clipboard.pdu.formatlist.entries.ascii;

import com.zentario.desktop.clipboard.pdu.formatlist.entries.FormatEntry;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class AsciiFormatEntry extends OutboundPacket implements FormatEntry {
    int formatId = 0;
    /**
     * Starts as EMPTY_SHORT_NAME until decode or setFormatNameBytes replaces it.
     */
    byte[] formatName = EMPTY_SHORT_NAME;

    public AsciiFormatEntry(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer packetBuffer) {
        try {
            packetBuffer.write(encodeInt(getFormatId(), true));
            packetBuffer.write(readBytesTail(getFormatNameBytes(), 32));
        } catch (Exception e) {
        }
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        try {
            setFormatId(readInt(buffer, counter, true));
            // Exactly 32 bytes are taken whatever the name's content, which as UTF-16LE is 16 code
            // units.
            setFormatNameBytes(readBytes(buffer, counter, 32));
        } catch (Exception e) {
        }
    }

    @Override
    public int getFormatId() {
        return formatId;
    }

    @Override
    public String getFormatName() {
        try {
            // The bytes are decoded as UTF-16LE; if decoding throws, "Unknown" is returned
            // instead.
            return new String(formatName, "UTF-16LE");
        } catch (Exception e) {
            return "Unknown";
        }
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
        // Shows the raw name bytes as Base64 rather than the decoded string.
        return "Format Id=" + getFormatId() + ", Format Name=\r\n" + toBase64(getFormatNameBytes());
    }
}

package com.zentario.desktop.app.clipboard.format;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Holds one clipboard format's values. encode and decode are empty, so writing or reading it moves
 * no bytes.
 */
public class FormatData extends OutboundPacket {
    /**
     * formatId stays -1 and data stays null until they are set.
     */
    int formatId = -1;
    byte[] data = null;
    String mimeType = "";
    
    public FormatData(RdpSession context) {
        super(context);
    }

    @Override
    public void encode(PacketBuffer packet) {
    }
    
    @Override
    public void decode(byte[] data, Counter idx) {
    }
    
    public int getFormatId() {
        return formatId;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
    
    @Override
    public String toString() {
        return "FormatId=" + getFormatId() + ", MimeType=" + getMimeType();
    }

}

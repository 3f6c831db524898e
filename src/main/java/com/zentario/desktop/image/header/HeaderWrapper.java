package com.zentario.desktop.image.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class HeaderWrapper extends OutboundPacket {

    ImageHeader header = null;
    int size = 24;

    public HeaderWrapper(RdpSession context) {
        super(context);
    }

    @Override
    public void encode(PacketBuffer buffer) {

    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        setSize(readIntCursor(buffer, offset, true));

        ImageHeader header = getHeader();
        header.setHeaderSize(getSize());

        header.setBitCount(11);
        header.decode(buffer, offset);
    }

    public ImageHeader getHeader() {
        if (header == null) {
            header = new ImageHeader(getContext());
        }

        return header;
    }

    public void setHeader(ImageHeader header) {
        this.header = header;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}

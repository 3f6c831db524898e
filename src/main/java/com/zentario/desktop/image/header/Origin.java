package com.zentario.desktop.image.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class Origin extends OutboundPacket {

    int originX = 0;
    int originY = 0;

    public Origin(RdpSession context) {
        super(context);
    }

    @Override
    public void encode(PacketBuffer buffer) throws IOException {
        buffer.write(intToBytesPair(getOriginX(), true));
        buffer.write(intToBytesPair(getOriginY(), true));
    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        setOriginX(readIntCursor(buffer, offset, true));
        setOriginY(readIntCursor(buffer, offset, true));
    }

    public int getOriginX() {
        return originX;
    }

    public void setOriginX(int originX) {
        this.originX = originX;
    }

    public int getOriginY() {
        return originY;
    }

    public void setOriginY(int originY) {
        this.originY = originY;
    }
}

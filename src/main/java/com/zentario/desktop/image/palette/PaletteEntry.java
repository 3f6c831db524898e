package com.zentario.desktop.image.palette;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class PaletteEntry extends OutboundPacket {

    byte red = 0;
    byte green = 0;
    byte blue = 0;

    public PaletteEntry(RdpSession context) {
        super(context);
    }

    @Override
    public void encode(PacketBuffer buffer) {

    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        setRed(readSignedByte(buffer, offset));
        setGreen(readSignedByte(buffer, offset));
        setBlue(readSignedByte(buffer, offset));
    }

    public byte getRed() {
        return red;
    }

    public void setRed(byte red) {
        this.red = red;
    }

    public byte getGreen() {
        return green;
    }

    public void setGreen(byte green) {
        this.green = green;
    }

    public byte getBlue() {
        return blue;
    }

    public void setBlue(byte blue) {
        this.blue = blue;
    }
}

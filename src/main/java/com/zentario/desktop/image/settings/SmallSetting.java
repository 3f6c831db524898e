package com.zentario.desktop.image.settings;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class SmallSetting extends ContainerBlock {

    int value = 0;

    public SmallSetting(RdpSession context) {
        super(context);
    }

    @Override
    public void writeBody(PacketBuffer buffer) throws IOException {
        buffer.write(intToBytesQuad(getValue(), true));
    }

    @Override
    public int getType() {
        return 15;
    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        setValue(readLongLow(buffer, offset, true));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

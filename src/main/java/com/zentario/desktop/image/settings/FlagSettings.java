package com.zentario.desktop.image.settings;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class FlagSettings extends ContainerBlock {

    boolean enabled = false;
    int start = 0;
    int end = 0;

    public FlagSettings(RdpSession context) {
        super(context);
    }

    @Override
    public void writeBody(PacketBuffer buffer) throws IOException {
        buffer.write(intToBytesQuad(isEnabled() ? 1 : 0, true));
        buffer.write(intToBytesPair(getStart(), true));
        buffer.write(intToBytesPair(getEnd(), true));
    }

    @Override
    public int getType() {
        return 17;
    }

    @Override
    public void decode(byte[] buffer, Counter offset) {
        setEnabled(readLongLow(buffer, offset, true) == 1);
        setStart(readIntCursor(buffer, offset, true));
        setEnd(readIntCursor(buffer, offset, true));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}

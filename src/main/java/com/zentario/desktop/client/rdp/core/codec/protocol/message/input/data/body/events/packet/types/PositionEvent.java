package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Tag 0 selects this class in InputPacket.createEvent. The fields are x, then y.
 */
public class PositionEvent extends InputEvent {

    int x = 0;
    int y = 0;

    public PositionEvent(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        out.write(intToBytesPair(getX(), true));
        out.write(intToBytesQuad(getY(), true));
    }

    @Override
    public void decode(byte[] buf, Counter pos) {
        setX(readIntCursor(buf, pos, true));
        setY(readIntCursor(buf, pos, true));
    }

    @Override
    public int getType() {
        return 0;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }
}

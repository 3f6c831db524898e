package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class ScrollEvent extends InputEvent {

    /**
     * steps is only set by decode or setSteps. The two-argument constructor leaves it at 0.
     */
    int flags, delta, steps;

    public ScrollEvent(RdpSession session) {
        super(session);
    }

    /**
     * The step argument is stored as delta, not as steps.
     */
    public ScrollEvent(RdpSession session, int step, int flags) {
        super(session);
        setDelta(step);
        setFlags(flags);
    }

    /**
     * Wire order is flags, delta, then steps. decode reads them in the same order.
     */
    @Override
    public void encode(PacketBuffer out) throws IOException {
        out.write(intToBytesPair(getFlags(), true));
        out.write(intToBytesPair(getDelta(), true));
        out.write(intToBytesPair(getSteps(), true));
    }


    @Override
    public void decode(byte[] buf, Counter pos) {
        setFlags(readIntCursor(buf, pos, true));
        setDelta(readIntCursor(buf, pos, true));
        setSteps(readIntCursor(buf, pos, true));
    }

    @Override
    public int getType() {
        return 0x0005;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getDelta() {
        return delta;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }
}

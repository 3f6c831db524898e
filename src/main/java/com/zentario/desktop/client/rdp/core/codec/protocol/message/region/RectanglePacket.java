package com.zentario.desktop.client.rdp.core.codec.protocol.message.region;

import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Wire order is the mode, 3 padding bytes, then left, top, right and bottom. writeDetail and
 * decode must keep this order in step.
 */
public class RectanglePacket extends PduEnvelope {

    private int mode;
    int left, top, right, bottom;

    /**
     * This array is shared by every instance and never written to. Its length has to stay 3 so it
     * matches the 3-byte skip in decode.
     */
    static byte[] padding = new byte[3];

    public RectanglePacket(RdpSession session) {
        super(session);
    }

    @Override
    public void writeDetail(PacketBuffer out)
            throws IOException {
        out.write(intToByte(mode));
        out.write(padding);
        out.write(intToBytesPair(left, true));
        out.write(intToBytesPair(top, true));
        out.write(intToBytesPair(right, true));
        out.write(intToBytesPair(bottom, true));
    }

    @Override
    public int getDetailType() {
        return 33;
    }

    @Override
    public void decode(byte[] buf, Counter pos) throws Exception {
        setMode(readByteValue(buf, pos));
        // skip the padding
        pos.getAndAdd(3);
        setLeft(readIntCursor(buf, pos, true));
        setTop(readIntCursor(buf, pos, true));
        setRight(readIntCursor(buf, pos, true));
        setBottom(readIntCursor(buf, pos, true));
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }
}

package com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Body shared by MouseEvent and ExtendedMouseEvent. Subclasses supply only the tag.
 */
public abstract class MouseEventObject extends InputEvent {
    int pointerFlags = 0;
    int xPos = 0;
    int yPos = 0;

    public MouseEventObject(RdpSession session) {
        super(session);
    }

    /**
     * The arguments come in the order x, y, flags, while the wire order is flags, x, y.
     */
    public MouseEventObject(RdpSession session, int xPos, int yPos, int flags) {
        this(session);
        setXPos(xPos);
        setYPos(yPos);
        setPointerFlags(flags);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        out.write(intToBytesPair(getPointerFlags(), true));
        out.write(intToBytesPair(getXPos(), true));
        out.write(intToBytesPair(getYPos(), true));
    }


    /**
     * The read order must mirror encode, because each read moves the shared cursor.
     */
    @Override
    public void decode(byte[] buf, Counter pos) {
        setPointerFlags(readIntCursor(buf, pos, true));
        setXPos(readIntCursor(buf, pos, true));
        setYPos(readIntCursor(buf, pos, true));
    }

    public int getPointerFlags() {
        return pointerFlags;
    }

    public void setPointerFlags(int pointerFlags) {
        this.pointerFlags = pointerFlags;
    }

    public int getXPos() {
        return xPos;
    }

    public void setXPos(int xPos) {
        this.xPos = xPos;
    }

    public int getYPos() {
        return yPos;
    }

    public void setYPos(int yPos) {
        this.yPos = yPos;
    }

    @Override
    public String toString() {
        return "MouseEventObject{" +
                "pointerFlags=" + pointerFlags +
                ", xPos=" + xPos +
                ", yPos=" + yPos +
                '}';
    }
}

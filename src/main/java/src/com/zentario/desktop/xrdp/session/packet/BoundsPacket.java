/*
 * Sends a rectangle as four 16-bit values in x, y, width, height order under TYPE_BOUNDS. The
 * fields stay zero until setBounds is called, and the same instance can be reset and written
 * again.
 */
package com.zentario.desktop.xrdp.session.packet;

import io.netty.buffer.ByteBuf;

public class BoundsPacket implements Packet {

    private                 int                     x;
    private                 int                     y;
    private                 int                     width;
    private                 int                     height;

    @Override
    public void write(ByteBuf buf) {

        buf.writeShort(x);
        buf.writeShort(y);
        buf.writeShort(width);
        buf.writeShort(height);
    }

    @Override
    public int getMessageType() {
        return TYPE_BOUNDS;
    }

    /**
     * Replaces all four values at once, so no mix of old and new bounds is written.
     */
    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

/*
 * Sends a rectangle as four 16-bit values followed by a 32-bit value under TYPE_VALUE. All five
 * fields start at zero and are set one by one through their setters.
 */
package com.zentario.desktop.xrdp.session.packet;

import io.netty.buffer.ByteBuf;

public class ValuePacket implements Packet {

    private                 int               value;

    private                 int               x;
    private                 int               y;
    private                 int               width;
    private                 int               height;

    public ValuePacket() { }


    @Override
    public int getMessageType() {
        return TYPE_VALUE;
    }

    @Override
    public void write(ByteBuf buf) {

        // The rectangle goes first and the value last, so the body is always 12 bytes.
        buf.writeShort(x);
        buf.writeShort(y);
        buf.writeShort(width);
        buf.writeShort(height);

        // The value is written as a full 32-bit int, so it is not cut to 16 bits the way the
        // rectangle fields are.
        buf.writeInt(value);
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }


}

/*
 * Sends six 16-bit values under TYPE_RECTANGLE: x, y, width, height, stride and depth, in that
 * order. Each value is set through its own setter and stays zero until set. Only the low 16 bits
 * of each value reach the wire, so the body is always 12 bytes.
 */
package com.zentario.desktop.xrdp.session.packet;

import io.netty.buffer.ByteBuf;

public class RectanglePacket implements Packet {

    private int x;
    private int y;
    private int width;
    private int height;
    private int stride;
    private int depth;


    @Override
    public void write(ByteBuf buf)  {

        buf.writeShort(x);
        buf.writeShort(y);
        buf.writeShort(width);
        buf.writeShort(height);
        // Stride and depth are carried as plain numbers; nothing here checks them against width or
        // height.
        buf.writeShort(stride);
        buf.writeShort(depth);
    }

    @Override
    public int getMessageType() {
        return TYPE_RECTANGLE;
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

    public int getStride() {
        return stride;
    }

    public void setStride(int stride) {
        this.stride = stride;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}

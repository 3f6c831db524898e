package com.zentario.desktop.xrdp.packet;

import com.zentario.desktop.xrdp.session.RdpMessage;

public class GeometryMessage implements RdpMessage {
    private int x;
    private int y;
    private int width;
    private int height;

    @Override
    public int getMessageType() {
        return 7;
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

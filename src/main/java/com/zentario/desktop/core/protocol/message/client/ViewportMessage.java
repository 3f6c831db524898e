package com.zentario.desktop.core.protocol.message.client;

/**
 * FramebufferUpdateRequest; a non-incremental (recycle false) request asks for the full screen.
 */
public class ViewportMessage extends ProtocolMessage {
    private boolean recycle;
    private int x;
    private int y;
    private int width;
    private int height;

    @Override
    public int getType() {
        return 3;
    }

    public boolean isRecycle() {
        return recycle;
    }

    public void setRecycle(boolean recycle) {
        this.recycle = recycle;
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

    public boolean isFullScreen() {
        return !recycle;
    }
}

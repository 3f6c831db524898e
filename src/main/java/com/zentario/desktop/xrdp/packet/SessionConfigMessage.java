package com.zentario.desktop.xrdp.packet;

import com.zentario.desktop.xrdp.session.RdpMessage;

public class SessionConfigMessage implements RdpMessage {
    private int width;
    private int height;
    private int keyboardLayout;
    private int timeout;
    private int colorDepth;

    @Override
    public int getMessageType() {
        return 3;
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

    public int getKeyboardLayout() {
        return keyboardLayout;
    }

    public void setKeyboardLayout(int keyboardLayout) {
        this.keyboardLayout = keyboardLayout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getColorDepth() {
        return colorDepth;
    }

    public void setColorDepth(int colorDepth) {
        this.colorDepth = colorDepth;
    }
}

package com.zentario.desktop.xrdp.packet;

import com.zentario.desktop.xrdp.session.RdpMessage;

public class StringMessage implements RdpMessage {
    private String text;

    @Override
    public int getMessageType() {
        return 4;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

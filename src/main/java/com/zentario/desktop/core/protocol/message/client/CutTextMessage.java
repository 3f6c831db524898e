package com.zentario.desktop.core.protocol.message.client;

/**
 * ClientCutText.
 */
public class CutTextMessage extends ProtocolMessage {
    private String text;

    @Override
    public int getType() {
        return 6;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}

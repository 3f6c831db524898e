package com.zentario.desktop.core.protocol.message.client;

/**
 * ClientInit: the shared flag.
 */
public class SharedMessage extends ProtocolMessage {
    private int flag;

    @Override
    public int getType() {
        return 255;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}

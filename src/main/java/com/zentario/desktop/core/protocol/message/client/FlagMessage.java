package com.zentario.desktop.core.protocol.message.client;

/**
 * KeyEvent: down flag and key (keysym).
 */
public class FlagMessage extends ProtocolMessage {
    private int flags;
    private int index;

    @Override
    public int getType() {
        return 4;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getScanCode() {
        return index;
    }
}

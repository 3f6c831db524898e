package com.zentario.desktop.core.protocol.message.client;

/**
 * SetEncodings: the encoding numbers the client accepts.
 */
public class IntArrayMessage extends ProtocolMessage {
    private int[] values;

    @Override
    public int getType() {
        return 2;
    }

    public int[] getValues() {
        return values;
    }

    public void setValues(int[] values) {
        this.values = values;
    }
}

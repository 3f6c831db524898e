package com.zentario.desktop.xrdp.packet;

import com.zentario.desktop.xrdp.session.RdpMessage;

/**
 * Binary data of packet types 5, 6 and 8: the declared size, a flags word and the payload bytes.
 */
public class RawMessage implements RdpMessage {
    private final int type;
    private int length;
    private int flags;
    private byte[] payload;

    public RawMessage(int type) {
        this.type = type;
    }

    @Override
    public int getMessageType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }
}

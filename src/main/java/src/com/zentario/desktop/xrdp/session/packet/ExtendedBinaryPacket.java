/*
 * Same raw byte slice as BinaryPacket; the message type TYPE_EXTENDED is the only difference.
 */
package com.zentario.desktop.xrdp.session.packet;

public class ExtendedBinaryPacket extends BinaryPacket {

    public ExtendedBinaryPacket(byte[] data, int offset, int length) {
        super(data, offset, length);
    }

    @Override
    public int getMessageType() {
        return TYPE_EXTENDED;
    }
}

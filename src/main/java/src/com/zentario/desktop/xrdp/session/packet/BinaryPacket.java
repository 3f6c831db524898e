/*
 * Wraps a slice of a byte array and writes exactly that slice, with no length prefix, under
 * TYPE_BYTES; subclasses reuse this write and change only the message type.
 */
package com.zentario.desktop.xrdp.session.packet;

import io.netty.buffer.ByteBuf;

public class BinaryPacket implements Packet {

    /**
     * The array is held by reference, so changes made to it before write is called show up in the
     * output.
     */
    private                 byte[]                  data;
    private                 int                     offset;
    private                 int                     length;

    public BinaryPacket(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public void write(ByteBuf buf) {
        // Copies length bytes starting at offset; that range must lie inside data.
        buf.writeBytes(data, offset, length);
    }

    @Override
    public int getMessageType() {
        return TYPE_BYTES;
    }

    public byte[] getData() {
        return data;
    }

    public int getOffset() {
        return offset;
    }
}

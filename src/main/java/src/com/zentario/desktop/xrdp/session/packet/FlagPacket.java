/*
 * Two shared instances each send a single byte under TYPE_FLAG, 0 for OFF and 1 for ON. They carry
 * no state, so one instance of each serves every write.
 */
package com.zentario.desktop.xrdp.session.packet;

import io.netty.buffer.ByteBuf;

public abstract class FlagPacket implements Packet {

    public static FlagPacket OFF = new FlagPacket() {
        @Override
        public void write(ByteBuf buf) {
            buf.writeByte(0);
        }
    };
    public static FlagPacket ON = new FlagPacket() {
        @Override
        public void write(ByteBuf buf) {
            buf.writeByte(1);
        }
    };

    @Override
    public int getMessageType() {
        return TYPE_FLAG;
    }
}

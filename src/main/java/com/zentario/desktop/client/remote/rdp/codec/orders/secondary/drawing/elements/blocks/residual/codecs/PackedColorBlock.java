/*
 * Reads three byte values and combines them into one int, with the first value in the lowest byte.
 * decode keeps the three parts separately, while getPacked and the static readPacked produce the
 * combined value.
 */
package com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class PackedColorBlock extends OutboundPacket {
    int first, second, third;

    public PackedColorBlock(RdpSession session) {
        super(session);
        first = second = third = 0;
    }

    public static int readPacked(TlvCodec codec, byte[] buf, Counter read) {
        // Java evaluates the three reads left to right, so the first value read lands in bits 0 to
        // 7, the second in bits 8 to 15 and the third in bits 16 to 23.
        return ((codec.readByteValue(buf, read) & ~0xffff00) | (codec.readByteValue(buf, read) << 8 & ~0xff00ff) | (codec.readByteValue(buf, read) << 16 & ~0xffff));
    }

    @Override
    public void encode(PacketBuffer value) {
    }

    @Override
    public void decode(byte[] buf, Counter read) {
        setFirst(readByteValue(buf, read));
        setSecond(readByteValue(buf, read));
        setThird(readByteValue(buf, read));
    }

    public int getPacked() {
        return pack(getFirst(), getSecond(), getThird());
    }

    public int pack(int a, int b, int c) {
        // Each mask clears the bits that the other parts occupy. For inputs below 256, a=0x12,
        // b=0x34 and c=0x56 give 0x563412.
        return ((a & ~0xffff00) | (b << 8 & ~0xff00ff) | (c << 16 & ~0xffff));
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public int getThird() {
        return third;
    }

    public void setThird(int third) {
        this.third = third;
    }
}

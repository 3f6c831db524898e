package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.data.common.block.fixed.words;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Fixed block of exactly eight values. The array is never resized, so the encoded body always has
 * eight entries.
 */
public class IntArrayBlock extends OutboundPacket {

    int   [] slots     = new int[8];

    public IntArrayBlock(RdpSession context) {

        super(context);

    }

    @Override
    public void encode(PacketBuffer writer) throws IOException {

        // Every slot is written in index order, so a slot that was never set goes out as zero.
        for(int val:slots)
            writer.write(intToBytesPair(val,   true));

    }
    @Override
    public void decode(byte[] buffer, Counter cursor) {

    }
    /**
     * Each getter and setter pair maps to one array index, 0 through 7.
     */
    public int getSlot0() {

        return slots[0];

    }
    public void setSlot0(int slot) {

        slots[0] = slot;

    }
    public int getSlot1() {

        return slots[1];

    }
    public void setSlot1(int flags) {

        slots[1] = flags;

    }
    public int getSlot2() {

        return slots[2];

    }
    public void setSlot2(int length) {

        slots[2] = length;

    }
    public int getSlot3() {

        return slots[3];

    }
    public void setSlot3(int data) {

        slots[3] = data;

    }
    public int getSlot4() {

        return slots[4];

    }
    public void setSlot4(int ver) {

        slots[4] = ver;

    }
    public int getSlot5() {

        return slots[5];

    }

    public void setSlot5(int i) {

        slots[5] = i;

    }
    public int getSlot6() {

        return slots[6];

    }
    public void setSlot6(int i) {

        slots[6] = i;

    }
    public int getSlot7() {
        return slots[7];
    }
    public void setSlot7(int i) {
        slots[7] = i;
    }
}

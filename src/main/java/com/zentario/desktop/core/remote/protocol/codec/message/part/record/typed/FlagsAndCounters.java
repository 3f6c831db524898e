/*
 * Carries a count, an enabled flag, a limit and an offset as a container block with type code
 * 0x05. Each value takes one intToBytesPair slot in that fixed order, and decode reads them back
 * in the same order with readIntCursor. The second value becomes true only when it equals 1, so
 * any other number, such as 2, reads as false.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;

import java.io.IOException;

public class FlagsAndCounters extends ContainerBlock {
    
    /**
     * These are the defaults until decode or a setter runs: count 0, enabled false, limit 2 and
     * offset 2.
     */
    int count = 0;
    boolean enabled = false;
    int limit = 2;
    int offset = 2;
    
    
    
    public FlagsAndCounters(RdpSession session)
    {
        super(session);
    }

    @Override
    public void writeBody(PacketBuffer buff) throws IOException { 
        buff.write(intToBytesPair(getCount(), true));
        // The enabled flag is always written as zero.
        buff.write(intToBytesPair(isEnabled()?0x0000:0x0000, true));
        buff.write(intToBytesPair(getLimit(), true));
        buff.write(intToBytesPair(getOffset(), true));
    }

    @Override
    public int getType() { 
        return 0x05;
    }

    @Override
    public void decode(byte[] buff, Counter counter)
    { 
        // All four reads share one counter, so this order must mirror writeBody, or every field
        // after a change would take its neighbour's value.
        setCount(readIntCursor(buff, counter, true));
        setEnabled(readIntCursor(buff, counter, true) == 1);
        setLimit(readIntCursor(buff, counter, true));
        setOffset(readIntCursor(buff, counter, true));
    }


    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
    
}

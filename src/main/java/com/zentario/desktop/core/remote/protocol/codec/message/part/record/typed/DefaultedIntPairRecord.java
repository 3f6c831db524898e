/*
 * Holds two integers as a container block with type code 0x0E. They are written in order with
 * intToBytesPair and read back in the same order with readIntCursor. Unlike the plain pair record,
 * first starts at 1. Decode also leaves both fields untouched when it is given an empty array, so
 * an empty body yields first 1 and second 0.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;

import java.io.IOException;

public class DefaultedIntPairRecord extends ContainerBlock {

    int first = 1;
    int second = 0;
    
    
    public DefaultedIntPairRecord(RdpSession session)
    {
        super(session);
    }
    

    @Override
    public void writeBody(PacketBuffer buff) throws IOException { 
        buff.write(intToBytesPair(getFirst(), true));
        buff.write(intToBytesPair(getSecond(), true));
    }

    @Override
    public int getType() { 
        return 0x0E;
    }

    @Override
    public void decode(byte[] buff, Counter counter) {
        // Only the whole array's length is tested here, not the bytes left after the counter's
        // position.
        if (buff.length > 0) { 
            setFirst(readIntCursor(buff, counter, true));
            setSecond(readIntCursor(buff, counter, true));
        }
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
}

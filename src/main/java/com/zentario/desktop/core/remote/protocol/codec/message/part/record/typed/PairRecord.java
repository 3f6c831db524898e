/*
 * Stores two integers as a container block with type code 0x09. They are written in order with
 * intToBytesPair and decoded in the same order with readIntCursor.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;

import java.io.IOException;

public class PairRecord extends ContainerBlock {
    /**
     * Both fields default to 0, unlike the record with type 0x0E, whose first field starts at 1.
     */
    int first = 0;
    int second = 0;

    public PairRecord(RdpSession session)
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
        return 0x09;
    }

    @Override
    public void decode(byte[] buff, Counter counter)
    { 
        // There is no length check here: decode attempts both reads on every call, even on an
        // empty array.
        setFirst(readIntCursor(buff, counter, true));
        setSecond(readIntCursor(buff, counter, true));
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

/*
 * Holds two integers as a container block with type code 0x1C. Each is written with intToBytesQuad
 * and decoded with readLongLow, first then second on both sides.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;

import java.io.IOException;

public class WideIntPairRecord extends ContainerBlock {
    /**
     * This has the same two-field shape as the record with type 0x09, but it is encoded through
     * intToBytesQuad and readLongLow instead of intToBytesPair and readIntCursor.
     */
    int first = 0;
    int second = 0;
    
    public WideIntPairRecord(RdpSession session)
    {
        super(session);
    }
    
    @Override
    public void writeBody(PacketBuffer buff) throws IOException { 
        buff.write(intToBytesQuad(getFirst(), true));
        buff.write(intToBytesQuad(getSecond(), true));
    }

    @Override
    public int getType() { 
        return 0x1C;
    }

    @Override
    public void decode(byte[] buff, Counter counter)
    { 
        setFirst(readLongLow(buff, counter, true));
        setSecond(readLongLow(buff, counter, true));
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

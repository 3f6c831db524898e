/*
 * Carries three integers as a container block with type code 0x12. The first two go out through
 * intToByteArray and come back through readByteValue, while the third uses intToBytesPair and
 * readIntCursor. Decode reads the fields in the same order writeBody writes them, which matters
 * because each field uses a different helper.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;

import java.io.IOException;

public class TripleValueRecord extends ContainerBlock {

    int first = 0;
    int second = 0;
    int third = 0;
    
    public TripleValueRecord(RdpSession session)
    {
        super(session);
    }
    
    @Override
    public void writeBody(PacketBuffer buff) throws IOException { 
        buff.write(intToByteArray(getFirst()));
        buff.write(intToByteArray(getSecond()));
        buff.write(intToBytesPair(getThird(), true));
    }

    @Override
    public int getType() { 
        return 0x12;
    }

    @Override
    public void decode(byte[] buff, Counter counter)
    { 
        // Each field must be read with the helper that matches how writeBody wrote it. Swapping
        // readByteValue for readIntCursor here would no longer mirror the encoding.
        setFirst(readByteValue(buff, counter));
        setSecond(readByteValue(buff, counter));
        setThird(readIntCursor(buff, counter, true));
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

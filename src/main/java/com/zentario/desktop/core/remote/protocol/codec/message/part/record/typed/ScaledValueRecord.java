/*
 * Holds one integer as a container block with type code 0x1A. It is written with intToBytesQuad
 * and read back with readLongLow, rather than with the intToBytesPair and readIntCursor helpers
 * used by the single-value records with types 0x19 and 0x1B. The value starts at 0.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;

import java.io.IOException;

public class ScaledValueRecord extends ContainerBlock {

    int value = 0;
    
    public ScaledValueRecord(RdpSession session)
    {
        super(session);
    }

    @Override
    public void writeBody(PacketBuffer buff) throws IOException { 
        buff.write(intToBytesQuad(getValue(), true));
    }

    @Override
    public int getType() { 
        return 0x1A;
    }

    @Override
    public void decode(byte[] buff, Counter counter)
    { 
        setValue(readLongLow(buff, counter, true));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

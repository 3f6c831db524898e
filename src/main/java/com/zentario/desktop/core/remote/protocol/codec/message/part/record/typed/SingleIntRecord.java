/*
 * Holds one integer as a container block with type code 0x19, encoded with intToBytesPair and
 * decoded with readIntCursor. Its layout matches the record with type 0x1B, and only getType tells
 * the two apart.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;

import java.io.IOException;

public class SingleIntRecord extends ContainerBlock {

    /**
     * The value starts at 0 and changes only through decode or setValue.
     */
    int value = 0;

    public SingleIntRecord(RdpSession session)
    {
        super(session);
    }
    
    @Override
    public void writeBody(PacketBuffer buff) throws IOException { 
        buff.write(intToBytesPair(getValue(), true));
    }

    @Override
    public int getType() { 
        return 0x19;
    }

    @Override
    public void decode(byte[] buff, Counter counter)
    { 
        setValue(readIntCursor(buff, counter, true));
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}

/*
 * Wraps one NestedRecord as a container block with type code 0x1D, handing its whole body to that
 * record's encode and decode.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.nested.NestedRecord;

import java.io.IOException;

public class RecordHolder extends ContainerBlock {

    NestedRecord triple = null;
    
    public RecordHolder(RdpSession session)
    {
        super(session);
    }
    

    @Override
    public void writeBody(PacketBuffer buff) throws IOException {
        getTriple().encode(buff);
    }

    @Override
    public int getType() { 
        return 0x1D;
    }

    @Override
    public void decode(byte[] buff, Counter counter) {
        getTriple().decode(buff, counter);
    }

    /**
     * Creates the nested record on first use with this block's session. As a result, writeBody and
     * decode never get null, and both work on the same instance after that.
     */
    public NestedRecord getTriple() {
        if (triple == null) {
            triple = new NestedRecord(getSession()); 
        }
        return triple;
    } 
}

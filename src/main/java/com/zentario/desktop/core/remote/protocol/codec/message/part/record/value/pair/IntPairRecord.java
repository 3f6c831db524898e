/*
 * Holds two integers as an outbound packet body. They are written in order with intToBytesPair and
 * decoded in the same order with readIntCursor.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.value.pair;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class IntPairRecord extends OutboundPacket {

    int first = 0;
    int second = 0;
    
    public IntPairRecord(RdpSession session)
    {
        super(session);
    }
    
    @Override
    public void encode(PacketBuffer buff) throws IOException { 
        buff.write(intToBytesPair(getFirst(), true));
        buff.write(intToBytesPair(getSecond(), true));
    }
    
    @Override
    public void decode(byte[] buff, Counter counter)
    { 
        // Both reads run without a length check, so decode always reads two values in the order
        // encode wrote them.
        setFirst(readIntCursor(buff, counter, true));
        setSecond(readIntCursor(buff, counter, true));
    }
    

    /**
     * Sets both fields through their setters in one call, first then second; for example,
     * setBoth(3, 4) gives first 3 and second 4.
     */
    public void setBoth(int first, int second) { 
        setFirst(first); 
        setSecond(second);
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

/*
 * Packs a count and a boolean flag into one int, written with intToBytesQuad and read with
 * readLongLow. It extends OutboundPacket directly and defines no type code here. getPacked sets
 * the top bit when the flag is true, and setPacked splits a read value back into its two fields.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.value.packed.count;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class PackedCountRecord extends OutboundPacket {
    
    int count = 0;
    boolean flag = false;
    
    
    public PackedCountRecord(RdpSession session)
    {
        super(session);
    }
    
    
    @Override
    public void encode(PacketBuffer buff) throws IOException { 

        buff.write(intToBytesQuad(getPacked(), true));
    } 

    @Override
    public void decode(byte[] buff, Counter counter) { 
        setPacked(readLongLow(buff, counter, true));
    }

    // The count sits in the low bits, the flag in the top bit.
    public int getPacked() {
        // For example, count 5 with flag true gives 5 | 0x80000000 = 0x80000005, and count 5 with
        // flag false gives 5.
        return getCount() | (getFlag() ? 0x80000000 : 0) ;
    }

    public void setPacked(int packed) { 
        // Only the low 28 bits become the count. For example, setPacked(0x80000005) yields count 5
        // and flag true, and 0x00000007 yields count 7 and flag false.
        setCount(packed & 0x0FFFFFFF);
        setFlag((packed & 0x80000000) == 0x80000000);
    } 
    
    public void setCountAndFlag(int count, boolean flag)
    {
        setCount(count);
        setFlag(flag);
    }
    

    public int getCount() { 
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    } 

    public boolean getFlag() { 
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}

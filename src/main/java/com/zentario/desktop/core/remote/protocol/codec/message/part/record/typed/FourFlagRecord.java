/*
 * Holds four boolean flags as a container block with type code 0x07. Each flag takes one
 * intToBytesPair slot on write and one readIntCursor slot on read, in the order A, B, C, D. Decode
 * sets a flag only when its slot equals exactly 1, so 0, 2 or any other value gives false.
 */
package com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;

import java.io.IOException;

public class FourFlagRecord extends ContainerBlock{

    /**
     * All four flags start false and change only through decode or their setters.
     */
    boolean flagA = false;
    boolean flagB = false;
    boolean flagC = false;
    boolean flagD = false;
    
    public FourFlagRecord(RdpSession session)
    {
        super(session);
    }
    

    @Override
    public void writeBody(PacketBuffer buff) throws IOException { 
        // All four flags are always written as zero.
        buff.write(intToBytesPair(isFlagA()?0x0000:0x0000, true));
        buff.write(intToBytesPair(isFlagB()?0x0000:0x0000, true));
        buff.write(intToBytesPair(isFlagC()?0x0000:0x0000, true));
        buff.write(intToBytesPair(isFlagD()?0x0000:0x0000, true));
    }

    @Override
    public int getType() { 
        return 0x07;
    }

    @Override
    public void decode(byte[] buff, Counter counter)
    { 
        // The same counter is passed to each read, so the calls must stay in the A, B, C, D order
        // that writeBody uses. Otherwise one flag would take another's slot.
        setFlagA(readIntCursor(buff, counter, true) == 1);
        setFlagB(readIntCursor(buff, counter, true) == 1);
        setFlagC(readIntCursor(buff, counter, true) == 1);
        setFlagD(readIntCursor(buff, counter, true) == 1);
    }

    public boolean isFlagA()
    {
        return flagA;
    }

    public void setFlagA(boolean flagA)
    {
        this.flagA = flagA;
    }

    public boolean isFlagB()
    {
        return flagB;
    }

    public void setFlagB(boolean flagB)
    {
        this.flagB = flagB;
    }

    public boolean isFlagC() {
        return flagC;
    }

    public void setFlagC(boolean flagC) {
        this.flagC = flagC;
    }

    public boolean isFlagD() {
        return flagD;
    }

    public void setFlagD(boolean flagD) {
        this.flagD = flagD;
    }
     
}

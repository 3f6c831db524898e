/*
 * Encodes a response made of the inherited header, a file id, and an optional information value
 * gated by the flags array. setInformation sets the first flag, so encode writes the information
 * only after that call, even when the value is 0.
 */
package com.zentario.desktop.smb.context.info;

import com.zentario.desktop.irp.header.IrpResponseHeader;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

public class FileIdInfoContext extends IrpResponseHeader {
    int fileId;
    int information;
    boolean[] flags;

    
    public FileIdInfoContext(final RdpSession session) {
        super(session);
        
        fileId      = 0;
        information = 0;
        flags       = new boolean[1];
    }

    
    /**
     * Optional fields are written in order while their flag is set.
     */
    @Override
    public void encode(final PacketBuffer out) throws Exception {
        super.encode(out);
        
        out.write( intToBytesQuad( getFileId(), true));
        
        // The loop stops at the first unset flag, so a later field is written only if every
        // earlier flag is set.
        for (int i = 0; i < flags.length; i++) {
            if (!flags[i]) 
                break;
            
            switch (i) {
                // Index 0 falls through to default, which only ends the switch; indexes above 0
                // write nothing.
                case 0: { out.write( intToByteArray( getInformation())); }
                default: break;
            }
        }
    }

    
    @Override
    public String toString() {
        return super.toString() + ", FileId=" + getFileId() + ", Information=" + getInformation();
    }
    
    
    public int getFileId() {
        return fileId;
    }

    
    public void setFileId(final int fileId) {
        this.fileId = fileId;
    }

    
    public int getInformation() {
        return information;
    }

    
    public void setInformation(final int information) {
        // An empty array given to setFlags makes this line throw ArrayIndexOutOfBoundsException.
        flags[0]         = true;
        this.information = information;
    }

    
    public boolean[] getFlags() {
        return flags;
    }

    
    public void setFlags(final boolean[] flags) {
        this.flags = flags;
    }

}

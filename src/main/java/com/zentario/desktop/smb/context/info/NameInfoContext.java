/*
 * Encodes a response as the inherited header followed by the bytes in the name field, which start
 * as the five zero bytes that getName returns.
 */
package com.zentario.desktop.smb.context.info;

import com.zentario.desktop.irp.header.IrpResponseHeader;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

public class NameInfoContext extends IrpResponseHeader {
    
    byte[] name;

    public NameInfoContext(final RdpSession session) {
        super(session);
        
        name = getName();
    }

    @Override
    public void encode(final PacketBuffer out) throws Exception {
        super.encode(out);
        // Writes the name stored by setNameBytes, not getName, which always returns the default.
        out.write( getNameBytes());
    }

    /**
     * Default value: five zero bytes.
     */
    public byte[] getName() {
        return fillBytes( 5, (byte) 0);
    }

    
    public byte[] getNameBytes() {
        return name;
    }

    
    public void setNameBytes(final byte[] name) {
        this.name = name;
    }

}

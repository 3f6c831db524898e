/*
 * Encodes a response as the inherited header, then the descriptor's byte count, then the
 * descriptor bytes.
 */
package com.zentario.desktop.smb.context.info;

import com.zentario.desktop.irp.header.IrpResponseHeader;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

public class SecurityDescriptorContext extends IrpResponseHeader {
    byte[] securityDescriptor;
    
    
    public SecurityDescriptorContext(final RdpSession session) {
        super(session);
        
        securityDescriptor = EMPTY_BYTES;
    }

    
    @Override
    public void encode(final PacketBuffer out) throws Exception {
        super.encode(out);
        
        byte[] sdBytes = getSecurityDescriptor();
        // An empty descriptor, the default, writes a count of 0 and no bytes after it; a 20-byte
        // descriptor writes 20 and then its bytes.
        out.write( intToBytesQuad( sdBytes.length, true));
        out.write( sdBytes);
    }

    
    public byte[] getSecurityDescriptor() {
        return securityDescriptor;
    }

    
    public void setSecurityDescriptor(final byte[] securityDescriptor) {
        this.securityDescriptor = securityDescriptor;
    }

}

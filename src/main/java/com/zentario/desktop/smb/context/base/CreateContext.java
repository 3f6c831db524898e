/*
 * Builds an outgoing packet as a capability header followed by a body that each subclass supplies
 * through writeBody and getBodyType. encode renders the body into its own buffer first, then sets
 * the type and length on the stored header and writes the header and then the body.
 */
package com.zentario.desktop.smb.context.base;

import com.zentario.desktop.irp.header.CapabilityHeader;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;

public abstract class CreateContext extends OutboundPacket {
    CapabilityHeader header = null;
    
    public CreateContext(final RdpSession session) {
        super(session);
    }

    
    public abstract void writeBody(final PacketBuffer out) throws IOException;
    
    
    public abstract int getBodyType();
    
    
    @Override
    public void encode(final PacketBuffer out) throws Exception {
        // The body is rendered before the header because its size sets the header length; a
        // 12-byte body, for example, gives a length of 20.
        PacketBuffer body = newOutputBuffer();
        writeBody(body);
        byte[] bodyBytes = body.toByteArray();
        body.close();
        
        CapabilityHeader ch = getHeader();
        ch.setType( getBodyType() );
        // the length covers the 8-byte header plus the body
        ch.setLength( bodyBytes.length + 8);
        
        out.write(ch.toBytes());
        out.write(bodyBytes);
    }
    
    
    public CapabilityHeader getHeader() {
        // The header is created once on first use and then reused, so encode and toString work on
        // the same object, which setHeader can replace.
        if  (header == null) {
            header = new CapabilityHeader(getSession());
        }
        
        return header;
    }

    
    public void setHeader(final CapabilityHeader header) {
        this.header = header;
    }
    
    
    @Override
    public String toString() {
        return "Capability Header: " + getHeader().toString();
    }
    
}

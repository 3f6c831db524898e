/*
 * Encodes a response that carries extra data: the inherited response header, then the data's byte
 * count, then the data itself.
 */
package com.zentario.desktop.smb.context.info;

import com.zentario.desktop.irp.header.IrpResponseHeader;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

public class ExtraDataContext extends IrpResponseHeader {
    
    byte[] data;
    
    
    public ExtraDataContext(final RdpSession session) {
        super(session);
        data = EMPTY_BYTES;
    }

    
    /**
     * Writes the data length, then the data, or a zero value when there is no data.
     */
    @Override
    public void encode(final PacketBuffer out) throws Exception {
        super.encode(out);
        
        byte[] dataBytes = getData();
        // Empty data still writes the length 0 and then the bytes of intToByteArray(0), so the
        // output never stops at the header. If data is set to null, encode throws
        // NullPointerException here.
        out.write( intToBytesQuad( dataBytes.length, true));
        if (dataBytes.length != 0)
            out.write( dataBytes);
        else
            out.write( intToByteArray(0));
    }

    
    public byte[] getData() {
        return data;
    }

    
    public void setData(final byte[] data) {
        this.data = data;
    }
}

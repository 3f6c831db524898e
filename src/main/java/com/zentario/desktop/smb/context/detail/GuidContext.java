/*
 * Holds a GUID read from IRP bytes as one fixed block of 16 * 2 = 32 bytes; until decode runs, the
 * field keeps DEFAULT_BYTES.
 */
package com.zentario.desktop.smb.context.detail;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.irp.header.IrpHeaderHolder;
import com.zentario.desktop.counter.api.Counter;

public class GuidContext extends IrpHeaderHolder {
    byte[] guid;
    
    
    public GuidContext(final RdpSession session) {
        super(session);
        guid = DEFAULT_BYTES;
    }

    
    @Override
    public void decode(final byte[] irpBytes, final Counter cursor) {
        setGuid( readBytes(irpBytes, cursor, 16 * 2));
    }

    
    public byte[] getGuid() {
        return guid;
    }

    
    public void setGuid(final byte[] guid) {
        this.guid = guid;
    }

}

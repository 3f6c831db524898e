/*
 * Decodes an on-disk id context from IRP bytes: an int file id index, a long volume id and a fixed
 * 20-byte object id, read in that order through the shared cursor.
 */
package com.zentario.desktop.smb.context.detail;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.irp.header.IrpHeaderHolder;
import com.zentario.desktop.counter.api.Counter;

public class QueryOnDiskIdContext extends IrpHeaderHolder {

    int fileIdIndex;
    long volumeId;
    byte[] objectId;

    
    public QueryOnDiskIdContext(final RdpSession session) {
        super(session);
        // Zero values and an empty array remain until decode runs.
        fileIdIndex = 0;
        volumeId    = 0L;
        objectId    = EMPTY_BYTES;
    }

    @Override
    public void decode(final byte[] irpBytes, final Counter cursor) {
        // All three sizes are fixed, so no field's length is taken from the decoded data.
        setFileIdIndex( readLongLow( irpBytes, cursor, true));
        setVolumeId( readLongHigh( irpBytes, cursor, true));
        setObjectId( readBytes( irpBytes, cursor, 2 * 10));
    }
    
    public int getFileIdIndex() {
        return fileIdIndex;
    }

    
    public void setFileIdIndex(final int fileIdIndex) {
        this.fileIdIndex = fileIdIndex;
    }

    
    public long getVolumeId() {
        return volumeId;
    }

    
    public void setVolumeId(final long volumeId) {
        this.volumeId = volumeId;
    }

    
    public byte[] getObjectId() {
        return objectId;
    }

    
    public void setObjectId(final byte[] objectId) {
        this.objectId = objectId;
    }
    
}

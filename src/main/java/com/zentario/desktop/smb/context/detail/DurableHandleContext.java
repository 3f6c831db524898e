/*
 * Decodes a durable handle context from IRP bytes: an int index, a long timeout, a fixed 20-byte
 * durable handle, and then a create GUID whose byte count is the decoded index. The fields must be
 * read in that order through the shared cursor, because the GUID length depends on the index read
 * first.
 */
package com.zentario.desktop.smb.context.detail;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.irp.header.IrpHeaderHolder;
import com.zentario.desktop.counter.api.Counter;

public class DurableHandleContext extends IrpHeaderHolder {

    int index;
    long timeout;
    byte[] durableHandle;
    byte[] createGuid;
    
    
    public DurableHandleContext(final RdpSession session) {
        super(session);
        
        // These defaults hold until decode overwrites all four fields.
        index          = 0;
        timeout        = 0;
        durableHandle  = EMPTY_BYTES;
        createGuid     = EMPTY_BYTES;
    }

    /**
     * The create GUID is read with the length given by the index field.
     */
    @Override
    public void decode(final byte[] irpBytes, final Counter cursor) {
        setIndex( readLongLow( irpBytes, cursor, true));
        setTimeout( readLongHigh( irpBytes, cursor, true));
        // The handle is 2 * 10 = 20 bytes, whatever the other fields hold.
        setDurableHandle( readBytes( irpBytes, cursor, 2 * 10));
        setCreateGuid( readBytes( irpBytes, cursor, checkedLength( irpBytes, getIndex())));
    }

    /**
     * A negative count, or one above the array's total size, throws IllegalArgumentException; an
     * index of -1, for example, fails before readBytes is called.
     */
    private static int checkedLength(final byte[] irpBytes, final int length) {
        if (length < 0 || length > irpBytes.length) {
            throw new IllegalArgumentException("Invalid create GUID length: " + length);
        }
        return length;
    }
    
    public int getIndex() {
        return index;
    }


    public void setIndex(final int index) {
        this.index = index;
    }

    
    public long getTimeout() {
        return timeout;
    }

    
    public void setTimeout(final long timeout) {
        this.timeout = timeout;
    }

    
    public byte[] getDurableHandle() {
        return durableHandle;
    }

    
    public void setDurableHandle(final byte[] durableHandle) {
        this.durableHandle = durableHandle;
    }

    
    public byte[] getCreateGuid() {
        return createGuid;
    }

    
    public void setCreateGuid(final byte[] createGuid) {
        this.createGuid = createGuid;
    }
}

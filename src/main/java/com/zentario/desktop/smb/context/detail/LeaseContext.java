/*
 * Decodes a lease context from IRP bytes in a fixed order: version, data length and flags as ints,
 * then a 20-byte lease key, then a parent lease key whose byte count is the decoded data length.
 * The length must be decoded before the parent key, because checkedLength bounds it against the
 * array size and throws IllegalArgumentException when it is negative or too large. nextContext is
 * reachable only through its accessors.
 */
package com.zentario.desktop.smb.context.detail;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.irp.header.IrpHeaderHolder;
import com.zentario.desktop.counter.api.Counter;

public class LeaseContext extends IrpHeaderHolder {
    
    int version;
    int dataLength;
    int flags;
    byte[] leaseKey;
    byte[] parentLeaseKey;
    /**
     * decode neither reads nor sets this field; it stays null until setNextContext is called.
     */
    OutboundPacket nextContext;
    
    
    public LeaseContext(final RdpSession session) {
        super(session);
        version        = 0;
        dataLength     = 0;
        flags          = 0;
        leaseKey       = EMPTY_BYTES;
        parentLeaseKey = EMPTY_BYTES;
        nextContext    = null;
    }
    
    /**
     * The parent lease key is read with the length given by the data length field.
     */
    @Override
    public void decode(final byte[] irpBytes, final Counter cursor) {
        setVersion( readLongLow( irpBytes, cursor, true));
        setDataLength( readLongLow( irpBytes, cursor, true));
        setFlags( readLongLow( irpBytes, cursor, true));
        // Fixed at 2 * 10 = 20 bytes; only the parent key's length comes from the data.
        setLeaseKey( readBytes( irpBytes, cursor, 2 * 10));
        setParentLeaseKey( readBytes( irpBytes, cursor, checkedLength( irpBytes, getDataLength())));
    }

    /**
     * With a 64-byte array, a data length of 64 passes, while 65 or -1 throws.
     */
    private static int checkedLength(final byte[] irpBytes, final int length) {
        if (length < 0 || length > irpBytes.length) {
            throw new IllegalArgumentException("Invalid data length: " + length);
        }
        return length;
    }
    
    public int getVersion() {
        return version;
    }

    
    public void setVersion(final int version) {
        this.version = version;
    }

    
    public int getDataLength() {
        return dataLength;
    }

    
    public void setDataLength(final int dataLength) {
        this.dataLength = dataLength;
    }

    
    public int getFlags() {
        return flags;
    }

    
    public void setFlags(final int flags) {
        this.flags = flags;
    }

    
    public byte[] getLeaseKey() {
        return leaseKey;
    }

    
    public void setLeaseKey(final byte[] leaseKey) {
        this.leaseKey = leaseKey;
    }

    
    public byte[] getParentLeaseKey() {
        return parentLeaseKey;
    }

    
    public void setParentLeaseKey(final byte[] parentLeaseKey) {
        this.parentLeaseKey = parentLeaseKey;
    }

    
    public OutboundPacket getNextContext() {
        return nextContext;
    }

    
    public void setNextContext(final OutboundPacket nextContext) {
        this.nextContext = nextContext;
    }
}

/*
 * Holds a fixed-layout header of three integer values followed by 16 bytes. HeaderBuffer and
 * HeaderSource extend it with other accessor names.
 */
package com.zentario.desktop.fastpath.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class FastPathHeader extends OutboundPacket {
    /**
     * The defaults 1 and 0 are what encode writes when decode has not run.
     */
    int headerFlag = 1;
    int headerCount = 0;
    /*  Header data (16 bytes). */
    byte[] headerBytes = DEFAULT_HEADER_BYTES;

    public FastPathHeader(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer buffer) throws IOException {
        // 28 covers the three four-byte quad values and the 16 trailing bytes. It is written as a
        // constant, so it does not depend on the size value decode read.
        buffer.write(intToBytesQuad(28,true));
        buffer.write(intToBytesQuad(getHeaderFlag(),true));
        buffer.write(intToBytesQuad(getHeaderCount(),true));
        buffer.write(readBytesTail(getHeaderBytes(),16));
    }

    @Override
    public void decode(byte[] buffer, Counter counter) {
        /* leading size value, not stored */
        readLongLow(buffer, counter,true);
        setHeaderFlag(readLongLow(buffer, counter,true));
        setHeaderCount(readLongLow(buffer, counter,true));
        setHeaderBytes(readBytes(buffer,counter,16));
    }

    public int getHeaderFlag() {
        return headerFlag;
    }

    public void setHeaderFlag(int headerFlag) {
        this.headerFlag = headerFlag;
    }

    public int getHeaderCount() {
        return headerCount;
    }

    public void setHeaderCount(int headerCount) {
        this.headerCount = headerCount;
    }

    public byte[] getHeaderBytes() {
        return headerBytes;
    }

    public void setHeaderBytes(byte[] headerBytes) {
        this.headerBytes = headerBytes;
    }
}

/*
 * Exposes the inherited header byte array under buffer-named accessors; both accessors read and
 * write the same field as getHeaderBytes.
 */
package com.zentario.desktop.fastpath.header;

import com.zentario.desktop.codec.RdpSession;

public class HeaderBuffer extends FastPathHeader {

    public HeaderBuffer(RdpSession session) {
        super(session);
    }

    public byte[] getBufferedBytes() {
        return getHeaderBytes();
    }

    public void setBufferedBytes(byte[] headerBytes) {
        setHeaderBytes(headerBytes);
    }
}

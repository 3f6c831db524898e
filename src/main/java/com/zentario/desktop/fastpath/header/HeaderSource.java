/*
 * Like HeaderBuffer, but with source-named accessors over the same inherited header byte array.
 */
package com.zentario.desktop.fastpath.header;

import com.zentario.desktop.codec.RdpSession;

public class HeaderSource extends FastPathHeader {
    public HeaderSource(RdpSession session) {
        super(session);
    }

    public byte[] getSourceBytes() {
        return getHeaderBytes();
    }

    public void setSourceBytes(byte[] headerBytes) {
        setHeaderBytes(headerBytes);
    }
}

/*
 * Encodes a response that holds a file id and an information value after the inherited response
 * header; both fields keep Java's int default of 0 until set.
 */
package com.zentario.desktop.smb.context.info;

import com.zentario.desktop.irp.header.IrpResponseHeader;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

public class FileIdContext extends IrpResponseHeader {
    int fileId;
    int information;

    public FileIdContext(final RdpSession session) {
        super(session);
    }

    @Override
    public void encode(final PacketBuffer out) throws Exception {
        super.encode(out);
        // The file id goes through intToBytesQuad and the information through intToByteArray, in
        // this order after the header.
        out.write( intToBytesQuad( getFileId(), true));
        out.write( intToByteArray( getInformation()));
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(final int fileId) {
        this.fileId = fileId;
    }

    public int getInformation() {
        return information;
    }

    public void setInformation(final int information) {
        this.information = information;
    }
}

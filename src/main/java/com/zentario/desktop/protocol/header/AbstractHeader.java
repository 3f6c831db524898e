/*
 * Base for outbound packets whose wire form is a single InterfaceHeader. Subclasses supply the
 * header instance, interface value, mask and function id. getHeader builds and fills the header
 * once, and encode passes it through the prepareHeader hook before writing it.
 */
package com.zentario.desktop.protocol.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;

public abstract class AbstractHeader extends OutboundPacket {

    InterfaceHeader header = null;

    public AbstractHeader(RdpSession ctx) {
        super(ctx);
    }

    public abstract InterfaceHeader createHeader();

    public abstract int getInterfaceValue();

    public abstract int getMask();

    public abstract int getFunctionId();

    @Override
    public void encode(PacketBuffer pdu) throws IOException {
        InterfaceHeader header = getHeader();
        // Runs on every encode, so overrides can adjust the cached header just before it is
        // written.
        prepareHeader(header);
        header.encode(pdu);
    }

    public void prepareHeader(InterfaceHeader header) {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Header:").append(getHeader());

        return sb.toString();
    }

    /**
     * @return the header
     */
    public InterfaceHeader getHeader() {
        // A header stored through setHeader is used as is and is not refilled from the abstract
        // getters.
        if (header == null) {
            header = createHeader();
            header.setInterfaceValue(getInterfaceValue());
            header.setMask(getMask());
            header.setFunctionId(getFunctionId());
        }

        return header;
    }

    /**
     * @param header the header to set
     */
    public void setHeader(InterfaceHeader header) {
        this.header = header;
    }

}

package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference.ServerIdPdu;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Abstract base for a generic PDU with a server ID header followed
 * by a type-specific body.
 */
public abstract class GenericPdu extends OutboundPacket {

    /** Lazily-initialized server id header. */
    ServerIdPdu pdu = null;

    /**
     * Creates a new GenericPdu.
     *
     * @param inSession the active session
     */
    public GenericPdu(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Encodes the type-specific body.
     *
     * @param inBuf the output buffer
     * @throws IOException on write failure
     */
    public abstract void writeDetail(PacketBuffer inBuf) throws IOException;

    /**
     * Returns the numeric kind for this PDU.
     *
     * @return the PDU kind
     */
    public abstract int getPduType();

    /**
     * Encodes the body, then writes a header with server id = bodyLen + 4
     * and client id = kind, followed by the body.
     *
     * @param inBuf the output buffer
     * @throws Exception on any encoding failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws Exception {
        PacketBuffer tempBuf = newOutputBuffer();
        // The body goes into a temporary buffer first, because the header needs its length.
        writeDetail(tempBuf);
        byte[] bodyBytes = tempBuf.toByteArray();
        tempBuf.close();
        ServerIdPdu hdr = getPdu();
        // The server id is the body length plus 4. For example, a 12-byte body gives 16.
        hdr.setServerId(bodyBytes.length + 4);
        hdr.setClientId(getPduType());
        // The header is written before the body.
        inBuf.write(hdr.toBytes());
        inBuf.write(bodyBytes);
    }

    /**
     * Reads the header.
     *
     * @param bytes  the data
     * @param counter  the read offset
     * @throws IOException on decoding failure
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter)
            throws IOException {
        // Only the header is read here; the body is left for the code that follows.
        getPdu().decode(bytes, counter);
    }

    /**
     * Returns the (lazily-initialized) header.
     *
     * @return the server id header
     */
    public ServerIdPdu getPdu() {
        if (this.pdu == null) {
            this.pdu = new ServerIdPdu(getSession());
        }
        return this.pdu;
    }
}

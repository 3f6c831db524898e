/*
 * Base for RAIL PDUs: each subclass supplies a type code and its body bytes, and encode puts a
 * Version header carrying the type and the total length in front of them.
 */
package com.zentario.desktop.rail;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

public abstract class RailPdu extends OutboundPacket {
	private Version header;

	public RailPdu(RdpSession ctx) {
		super(ctx);
	}

	public abstract void writeBody(PacketBuffer paramPacketBuffer) throws Exception;

	public abstract int getType();

	@Override
	public void encode(PacketBuffer out) throws Exception {
		// The body is encoded into its own buffer first because its length must be known before
		// the header is written.
		PacketBuffer bodyBuff = newOutputBuffer();
		writeBody(bodyBuff);
		byte[] buff = bodyBuff.toByteArray();
		bodyBuff.close();
		// header holds the PDU type and the total length including the 4-byte header
		Version h = getHeader();
		h.setMinor(getType());
		h.setMajor(4 + buff.length);
		h.encode(out);
		out.write(buff);
	}

	public Version getHeader() {
		if (this.header == null) {
			this.header = new Version(getContext());
		}
		return this.header;
	}

	public void setHeader(Version header) {
		this.header = header;
	}
	
	public abstract void log();
	
	
}

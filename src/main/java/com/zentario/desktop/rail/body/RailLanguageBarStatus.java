/*
 * RAIL PDU of type 13 whose body is one status value. writeBody and decode use the same width, so
 * a written status reads back unchanged, and log prints it in decimal.
 */
package com.zentario.desktop.rail.body;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.rail.RailPdu;

import java.io.IOException;

public class RailLanguageBarStatus extends RailPdu {
	private int status;

	public RailLanguageBarStatus(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public int getType() {
		return 13;
	}

	@Override
	public void writeBody(PacketBuffer out) throws IOException {
		out.write(intToBytesQuad(getStatus(), true));
	}

	@Override
	public void decode(byte[] content, Counter cursor) {
		// The cursor must already be past the header, which decode does not read.
		setStatus(readLongLow(content, cursor, true));
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status1) {
		status = status1;
	}

	@Override
	public void log() {
		System.out.println("language bar status=" + status);
	}

}

/*
 * RAIL PDU of type 11 carrying a single flags value, written as its body and read back by decode;
 * log prints the flags in hex.
 */
package com.zentario.desktop.rail.body;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.rail.RailPdu;

import java.io.IOException;

public class RailClientInfo extends RailPdu {
	private int flags;

	public RailClientInfo(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public int getType() {
		return 11;
	}

	@Override
	public void writeBody(PacketBuffer out) throws IOException {
		out.write(intToBytesQuad(getFlags(), true));
	}

	@Override
	public void decode(byte[] content, Counter cursor) {
		// Reads only the flags value, not the header, so the cursor must already sit past it.
		setFlags(readLongLow(content, cursor, true));
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flgs) {
		this.flags = flgs;
	}

	@Override
	public void log() {
		System.out.println("rail client information, flags=" + Integer.toHexString(flags));
	}
}

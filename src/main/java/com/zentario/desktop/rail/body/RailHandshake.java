/*
 * RAIL PDU of type 5 whose body is one build number, encoded by writeBody and read by decode with
 * the same width.
 */
package com.zentario.desktop.rail.body;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.rail.RailPdu;

import java.io.IOException;

public class RailHandshake extends RailPdu {
	private int buildNumber;

	public RailHandshake(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public void writeBody(PacketBuffer out) throws IOException {
		out.write(intToBytesQuad(getBuildNumber(), true));
	}

	@Override
	public void decode(byte[] content, Counter cursor) {
		// Reads only the body value; the header is not consumed here.
		setBuildNumber(readLongLow(content, cursor, true));
	}

	public int getBuildNumber() {
		return buildNumber;
	}

	public void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}

	@Override
	public void log() {
		// Prints the number in hex, so 7600 appears as 0x1db0.
		System.out.println("rail handshake, buildNumber=0x"
				+ Integer.toHexString(buildNumber));
	}

}

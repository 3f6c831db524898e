/*
 * Pair of two-byte numbers, minor then major, read and written in the same order. RailPdu reuses
 * it as its header, storing the PDU type in minor and the total length in major, so the names
 * there do not mean a version.
 */
package com.zentario.desktop.rail;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class Version extends OutboundPacket {
	private int minor;
	private int major;

	public Version(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesPair(getMinor(), true));
		out.write(intToBytesPair(getMajor(), true));
	}

	@Override
	public void decode(byte[] content, Counter cursor) {
		setMinor(readIntCursor(content, cursor, true));
		setMajor(readIntCursor(content, cursor, true));
	}

	public int getMinor() {
		return this.minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getMajor() {
		return this.major;
	}

	public void setMajor(int major) {
		this.major = major;
	}
}

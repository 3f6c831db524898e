package com.zentario.desktop.a.b.f.c.c.f.h.a.b.option;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Security header in front of the data of a slow-path PDU (MS-RDPBCGR 2.2.8.1.1.2): the 16-bit
 * flags and the 16-bit flagsHi. Subclasses add what the encryption method needs.
 */
public abstract class OptionBase extends OutboundPacket {
	int flags;
	int flagsHi = 0;

	public OptionBase(RdpSession session, int flags) {
		super(session);
		this.flags = flags;
	}

	/**
	 * @return 0 basic, 1 non-FIPS, 2 FIPS
	 */
	public abstract int getType();

	/**
	 * @return the number of bytes of this header
	 */
	public abstract int getLength();

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesPair(getFlags(), true));
		out.write(intToBytesPair(flagsHi, true));
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		setFlags(readIntCursor(data, cursor, true));
		flagsHi = readIntCursor(data, cursor, true);
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
}

package com.zentario.desktop.a.b.f.c.c.f.h.a.b.option;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * FIPS security header: flags, then length (0x10), version (1), the pad length and the 8-byte
 * signature when the flags carry SEC_ENCRYPT (0x0008).
 */
public class ExtendedOption extends PayloadOption {
	int padding = 0;

	public ExtendedOption(RdpSession session, int flags) {
		super(session, flags);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesPair(getFlags(), true));
		out.write(intToBytesPair(flagsHi, true));
		if (sameValue(getFlags(), 8)) {
			out.write(intToBytesPair(0x10, true));
			out.write(1);
			out.write(getPadding());
			out.write(getSignature());
		}
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		setFlags(readIntCursor(data, cursor, true));
		flagsHi = readIntCursor(data, cursor, true);
		if (sameValue(getFlags(), 8)) {
			readIntCursor(data, cursor, true);
			readByteValue(data, cursor);
			setPadding(readByteValue(data, cursor));
			setSignature(readBytes(data, cursor, 8));
		}
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public int getLength() {
		return sameValue(getFlags(), 8) ? 16 : 4;
	}

	public int getPadding() {
		return padding;
	}

	public void setPadding(int padding) {
		this.padding = padding;
	}
}

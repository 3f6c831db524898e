package com.zentario.desktop.a.b.f.c.c.f.h.a.b.option;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Non-FIPS security header (40, 56 and 128-bit RC4): flags and the 8-byte MAC signature, which is
 * present only when the flags carry SEC_ENCRYPT (0x0008).
 */
public class PayloadOption extends OptionBase {
	byte[] signature = new byte[8];

	public PayloadOption(RdpSession session, int flags) {
		super(session, flags);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		super.encode(out);
		if (sameValue(getFlags(), 8)) {
			out.write(signature);
		}
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		super.decode(data, cursor);
		if (sameValue(getFlags(), 8)) {
			signature = readBytes(data, cursor, 8);
		}
	}

	@Override
	public int getType() {
		return 1;
	}

	@Override
	public int getLength() {
		return sameValue(getFlags(), 8) ? 12 : 4;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
}

/*
 * Decodes a one- or two-byte signed integer whose first byte holds a continuation bit, a sign bit
 * and six magnitude bits.
 */
package com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.field;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class SignedVarIntField extends VariableLengthValue {
	
	public SignedVarIntField(RdpSession context) {
		super(context);
	}
	
	public static int readSignedInt(TlvCodec p, byte[] b,
			Counter c) {
		int x = p.readByteValue(b, c);
		
		int follow = x >> 7;
		int sign = (x >> 6) & 1;
		int value = x & 63;
		
		if (follow == 1) {
			value = (value << 8) | p.readByteValue(b, c);
		}
		// Sign and magnitude are kept apart, so 0xC1 0x05 gives -(1 << 8 | 5) = -261. A set sign
		// bit on a zero magnitude still returns 0.
		if (sign == 1) {
			value = value * -1;
		}
		
		return value;
	}
	
	@Override
	public void decode(byte[] b, Counter c) {
		setValue(readSignedInt(this, b, c));
	}
	
}

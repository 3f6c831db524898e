/*
 * Decodes a one- or two-byte unsigned integer. Bit 7 of the first byte signals a second byte, and
 * the other seven bits form the high part.
 */
package com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.field;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class VarIntField extends VariableLengthValue {
	
	public VarIntField(RdpSession context) {
		super(context);
	}
	
	public static int readVarInt(TlvCodec p, byte[] b,
			Counter c) {
		int x = p.readByteValue(b, c);
		
		int follow = x >> 7;
		int value = x & 0x7f;// 127
		
		if (follow == 1) {
			// Bytes 0x81 0x2C give (1 << 8) | 0x2C = 300, and the largest possible result is
			// 0x7FFF.
			value = (value << 8) | p.readByteValue(b, c);
		}
		
		return value;
	}
	
	@Override
	public void decode(byte[] b, Counter c) {
		setValue(readVarInt(this, b, c));
	}
	
}

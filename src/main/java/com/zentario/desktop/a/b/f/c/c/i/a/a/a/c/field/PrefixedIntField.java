/*
 * Decodes an unsigned integer whose first byte sets how many bytes follow. The static
 * readPrefixedInt does the work, and decode stores its result as the field value.
 */
package com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.field;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

public class PrefixedIntField extends VariableLengthValue {
	
	public PrefixedIntField(RdpSession context) {
		super(context);
	}
	
	// top two bits give the number of additional bytes that follow
	public static int readPrefixedInt(TlvCodec p, byte[] b,
			Counter c) {
		int x = p.readByteValue(b, c);
		
		int type = x >> 6;
		
		int value = x & 63;
		
		// For bytes 0x41 0x02 the type is 1 and the low bits are 1, giving (1 << 8) | 2 = 258.
		// Type 0 returns the six low bits without reading more.
		if (type == 1) {
			value = (value << 8) | p.readByteValue(b, c);
		} else if (type == 2) {
			value = (value << 16) | (p.readByteValue(b, c) << 8) | p.readByteValue(b, c);
		} else if (type == 3) {
			value = (value << 24) | (p.readByteValue(b, c) << 16)
					| (p.readByteValue(b, c) << 8) | p.readByteValue(b, c);
		}
		
		return value;
	}
	
	@Override
	public void decode(byte[] b, Counter c) {
		setValue(readPrefixedInt(this, b, c));
	}
	
}

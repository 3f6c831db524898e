/*
 * Abstract base for the variable-length integer fields. It holds the single int that each
 * subclass's decode stores through setValue, and that value is 0 before decode.
 */
package com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.field;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

public abstract class VariableLengthValue extends OutboundPacket {
	
	int value = 0;
	
	public VariableLengthValue(RdpSession context) {
		super(context);
	}
	
	@Override
	public void encode(PacketBuffer b) {
		
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
	
}

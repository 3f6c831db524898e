/*
 * Decodes a three-field header and stores the values as order length, extra flags and order type:
 * two integers read through readIntCursor, then one byte. toString prints all three.
 */
package com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.field;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class OrderHeader extends OutboundPacket {
	
	int orderLength = 0, extraFlags = 0, orderType = 0;
	
	public OrderHeader(RdpSession context) {
		super(context);
	}
	
	@Override
	public void encode(PacketBuffer b) {
		
	}
	
	@Override
	public void decode(byte[] b, Counter c) {
		// The stored length is the read value plus 13, so a read of 100 gives 113; setOrderLength
		// stores its argument unchanged.
		setOrderLength(readIntCursor(b, c, true) + 13);
		setExtraFlags(readIntCursor(b, c, true));
		// Read last, so it takes the byte after both integers.
		setOrderType(readByteValue(b, c));
	}
	
	public int getOrderLength() {
		return orderLength;
	}
	
	public void setOrderLength(int orderLength) {
		this.orderLength = orderLength;
	}
	
	public int getExtraFlags() {
		return extraFlags;
	}
	
	public void setExtraFlags(int extraFlags) {
		this.extraFlags = extraFlags;
	}
	
	public int getOrderType() {
		return orderType;
	}
	
	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}
	
	@Override
	public String toString() {
		return "OrderLength=" + getOrderLength() + ", ExtraFlags=" + getExtraFlags() + ", OrderType=" + getOrderType();
	}
	
}

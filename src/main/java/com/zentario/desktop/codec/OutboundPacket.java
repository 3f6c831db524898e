/*
 * Base for packets the session encodes itself: subclasses write their fields into a PacketBuffer
 * through encode, and toBytes returns the resulting bytes.
 */
package com.zentario.desktop.codec;

import com.zentario.desktop.counter.api.Counter;

public abstract class OutboundPacket extends ContextCodec {

	public OutboundPacket(RdpSession context) {
		super(context);
	}
	
	public abstract void encode(PacketBuffer buffer)  throws Exception;
	public abstract void decode(byte[] msgbuf, Counter cursor) throws Exception;

	public byte[] toBytes() throws Exception
	{
		byte[] result = null;

		PacketBuffer buffer = newOutputBuffer();
		encode(buffer);
		result = buffer.toByteArray();
		
		buffer.close();
		
		return result;
	}

	
}

/*
 * Holds three signed bytes and an int field for one record. decode reads the three bytes in order
 * and then fills value from readByteValue. encode writes the same fields in the same order, the
 * int through intToByteArray.
 */
package com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list.record;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class RecordDecoder extends OutboundPacket
{
	byte first;
	public byte getFirst()
	{
		return first;
	}
	public void setFirst(byte first)
	{
		this.first = first;
	}
	byte second;
	public byte getSecond()
	{
		return second;
	}
	public void setSecond(byte second)
	{
		this.second = second;
	}
	byte third;
	public byte getThird()
	{
		return third;
	}
	public void setThird(byte third)
	{
		this.third = third;
	}
	int value;
	public int getValue()
	{
		return value;
	}
	public void setValue(int value)
	{
		this.value = value;
	}
	public RecordDecoder(RdpSession session)
	{
		super(session);
	}
	@Override
	public void encode(PacketBuffer buffer) throws IOException
	{
		// This field order must stay in step with decode so that the fields are written in the
		// order they are read.
		buffer.write(byteToArray(getFirst()));
		buffer.write(byteToArray(getSecond()));
		buffer.write(byteToArray(getThird()));
		buffer.write(intToByteArray(getValue()));
	}
	@Override
	public void decode(byte[] bytes, Counter count)
	{
		this.setFirst(readSignedByte(bytes, count));
		this.setSecond(readSignedByte(bytes, count));
		this.setThird(readSignedByte(bytes, count));
		// Unlike the three fields above, value comes from readByteValue rather than
		// readSignedByte.
		this.setValue(readByteValue(bytes, count));
	}
}

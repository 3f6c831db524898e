/*
 * Unpacks length small symbols from packed bytes into a 64-slot array, lowest bits first. Mode 1
 * reads 1-bit symbols, eight per byte. Any other mode reads 2-bit symbols, four per byte. Then,
 * when mode is above 2, it reads four values through readIntSized with size mode minus 2. encode
 * writes nothing.
 */
package com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list.pattern;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

public class PatternDecoder extends OutboundPacket
{
	int[] symbols;
	public int[] getSymbols()
	{
		return symbols;
	}
	int[] extraDistances;
	public int[] getExtraDistances()
	{
		return extraDistances;
	}
	int mode;
	public int getMode()
	{
		return mode;
	}
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	int length;
	public int getLength()
	{
		return length;
	}
	public void setLength(int length)
	{
		this.length = length;
	}
	public PatternDecoder(RdpSession session, int mode, int length)
	{
		super(session);
		// Symbols at index 64 or above still consume input but are not stored.
		this.symbols = new int[64];
		this.extraDistances = new int[4];
		this.mode = 0;
		this.length = 0;
		setMode(mode);
		setLength(length);
	}
	@Override
	public void encode(PacketBuffer buffer)
	{
		/* Nothing to write */
	}
	@Override
	public void decode(byte[] bytes, Counter count)
	{
		// Parse Symbols
		int index, numberOfDistanceToExtract, packedSymbol = 0, shift = 0;
		if (mode == 1)
		{
			// Starting at 8 forces a byte read on the first pass.
			shift = 8;
			for (index = 0; index < length; index++)
			{
				if (shift == 8)
				{
					packedSymbol = readByteValue(bytes, count);
					shift = 0;
				}
				if (index < this.symbols.length)
				{
					// For example, byte 0xA5 yields symbols 1,0,1,0,0,1,0,1.
					this.symbols[index] = (packedSymbol >> shift) & 0x01 ;
				}
				shift++;
			}
		}
		else
		{
			shift = 4;
			for (index = 0; index < length; index++)
			{
				if (shift == 4)
				{
					packedSymbol = readByteValue(bytes, count);
					shift = 0;
				}
				if (index < this.symbols.length)
				{
					// For example, byte 0xE4 yields symbols 0,1,2,3.
					this.symbols[index] = (packedSymbol >> (2 * shift)) & 0x03 ;
				}
				shift++;
			}
			// Parse Distances
			numberOfDistanceToExtract = mode - 2;
			// Modes 0 and 2 read no distances; mode 4 reads four of them with size 2.
			if (numberOfDistanceToExtract > 0)
			{
				for (int i = 0; i < 4; i++)
				{
					this.extraDistances[i] = readIntSized(bytes, count, true, numberOfDistanceToExtract);
				}
			}
		}
	}
}

package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind;

import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.ByteArrayBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.MotionVectorDecoder;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.OffsetValueBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.PackedColorBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.SingleByteBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.codecs.SingleValueBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * State block with thirteen fields that decodeItem fills one index at a time. nextBlock copies
 * them into a new block and derives the table there.
 */
public class PolygonCb extends ResidualBlock
{
	int dictSize;
	public int getDictSize()
	{
		return dictSize;
	}
	public void setDictSize(int dictSize)
	{
		this.dictSize = dictSize;
	}
	int lcBits;
	public int getLcBits()
	{
		return lcBits;
	}
	public void setLcBits(int lcBits)
	{
		this.lcBits = lcBits;
	}
	int lpBits;
	public int getLpBits()
	{
		return lpBits;
	}
	public void setLpBits(int lpBits)
	{
		this.lpBits = lpBits;
	}
	int pbBits;
	public int getPbBits()
	{
		return pbBits;
	}
	public void setPbBits(int pbBits)
	{
		this.pbBits = pbBits;
	}
	int matchDist;
	public int getMatchDist()
	{
		return this.matchDist;
	}
	public void setMatchDist(int matchDist)
	{
		this.matchDist = matchDist;
	}
	int repDist0;
	public int getRepDist0()
	{
		return this.repDist0;
	}
	public void setRepDist0(int repDist0)
	{
		this.repDist0 = repDist0;
	}
	int repDist1;
	public int getRepDist1()
	{
		return this.repDist1;
	}
	public void setRepDist1(int repDist1)
	{
		this.repDist1 = repDist1;
	}
	int repDist2;
	public int getRepDist2()
	{
		return this.repDist2;
	}
	public void setRepDist2(int repDist2)
	{
		this.repDist2 = repDist2;
	}
	int repDist3;
	public int getRepDist3()
	{
		return this.repDist3;
	}
	public void setRepDist3(int repDist3)
	{
		this.repDist3 = repDist3;
	}
	int stateIdx;
	public int getStateIdx()
	{
		return this.stateIdx;
	}
	public void setStateIdx(int stateIdx)
	{
		this.stateIdx = stateIdx;
	}
	byte[] probs;
	public byte[] getProbs()
	{
		return this.probs;
	}
	public void setProbs(byte[] probs)
	{
		this.probs = probs;
	}
	int packedLen;
	public int getPackedLen()
	{
		return this.packedLen;
	}
	public void setPackedLen(int packedLen)
	{
		this.packedLen = packedLen;
	}
	byte[] lastBytes;
	public byte[] getLastBytes()
	{
		return this.lastBytes;
	}
	public void setLastBytes(byte[] lastBytes)
	{
		this.lastBytes = lastBytes;
	}
	int[][] table;
	public int[][] getTable()
	{
		return this.table;
	}
	public void setTable(int[][] table)
	{
		this.table = table;
	}
	public PolygonCb(RdpSession session)
	{
		super(session);
		this.dictSize = 0;
		this.lcBits = 0;
		this.lpBits = 0;
		this.pbBits = 0;
		this.matchDist = 0;
		this.repDist0 = 0;
		this.repDist1 = 0;
		this.repDist2 = 0;
		this.repDist3 = 0;
		this.stateIdx = 0;
		// Seven bytes, the same length that index 10 reads, so probs keeps that length before it
		// is ever decoded.
		this.probs = new byte[7];
		this.packedLen = 0;
		this.lastBytes = DEFAULT_LAST_BYTES;
		// The table stays null on a decoded block. Only the copy returned by nextBlock gets one.
		this.table = null;
	}
	@Override
	public int getOffset()
	{
		return 21;
	}
	@Override
	public int getCount()
	{
		// This count matches the cases 0 to 12 in decodeItem. Changing it without adding or
		// removing a case shifts which field each index fills.
		return 13;
	}
	@Override
	public int getLength()
	{
		return 2;
	}
	// Reads the field selected by i.
	@Override
	public void decodeItem(int i, int size, boolean tcp, byte[] bytes, Counter ctr)
	{
		// An index outside 0 to 12 matches no case, reads nothing and leaves every field
		// unchanged.
		switch(i)
		{
			case 0:
				// Cases 0 and 1 pass the field's current value to readOffset. The result can
				// therefore depend on what the field held before this call.
				this.setDictSize(OffsetValueBlock.readOffset(this, bytes, ctr, this.getDictSize(), tcp));
				break;
			case 1:
				this.setLcBits(OffsetValueBlock.readOffset(this, bytes, ctr, this.getLcBits(), tcp));
				break;
			case 2:
				this.setLpBits(SingleByteBlock.readByte(this, bytes, ctr));
				break;
			case 3:
				this.setPbBits(SingleValueBlock.readValue(this, bytes, ctr));
				break;
			case 4:
				this.setMatchDist(PackedColorBlock.readPacked(this, bytes, ctr));
				break;
			case 5:
				this.setRepDist0(PackedColorBlock.readPacked(this, bytes, ctr));
				break;
			case 6:
				this.setRepDist1(readByteValue(bytes, ctr));
				break;
			case 7:
				this.setRepDist2(readByteValue(bytes, ctr));
				break;
			case 8:
				this.setRepDist3(readByteValue(bytes, ctr));
				break;
			case 9:
				this.setStateIdx(readByteValue(bytes, ctr));
				break;
			case 10:
				this.setProbs(readBytes(bytes, ctr, 7));
				break;
			case 11:
				this.setPackedLen(readByteValue(bytes, ctr));
				break;
			case 12:
				this.setLastBytes(ByteArrayBlock.readBytes(this, bytes, ctr));
				break;
		}
	}
	// Copies the fields and rebuilds the table from them.
	@Override
	public ResidualBlock nextBlock()
	{
		PolygonCb result = new PolygonCb(this.getSession());
		result.setDictSize(this.getDictSize());
		result.setLcBits(this.getLcBits());
		result.setLpBits(this.getLpBits());
		result.setPbBits(this.getPbBits());
		result.setMatchDist(this.getMatchDist());
		result.setRepDist0(this.getRepDist0());
		result.setRepDist1(this.getRepDist1());
		result.setRepDist2(this.getRepDist2());
		result.setRepDist3(this.getRepDist3());
		result.setStateIdx(this.getStateIdx());
		// The probs and lastBytes arrays are passed on as references, not copied. A change to
		// either array shows in both blocks.
		result.setProbs(this.getProbs());
		result.setPackedLen(this.getPackedLen());
		result.setLastBytes(this.getLastBytes());
		// The table is built from this block's packedLen, lastBytes, dictSize and lcBits. It is
		// set only on the copy, and this block's table is left as it was.
		result.setTable(MotionVectorDecoder.decodeMotionVectors(this, this.getPackedLen(), this.getLastBytes(), this.getDictSize(), this.getLcBits()));
		return result;
	}
}

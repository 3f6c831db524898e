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
 * State block with seven fields, read by index 0 to 6. nextBlock copies them and builds the table
 * on the copy.
 */
public class PolygonSc extends ResidualBlock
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
	byte[] probs;
	public byte[] getProbs()
	{
		return this.probs;
	}
	public void setProbs(byte[] probs)
	{
		this.probs = probs;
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
	public PolygonSc(RdpSession session)
	{
		super(session);
		this.dictSize = 0;
		this.lcBits = 0;
		this.lpBits = 0;
		this.pbBits = 0;
		this.matchDist = 0;
		this.repDist0 = 0;
		// probs starts as the shared default array, not a fresh allocation. Writing into it in
		// place would change that default for every block using it.
		this.probs = DEFAULT_LAST_BYTES;
		this.table = null;
	}
	@Override
	public int getOffset()
	{
		return 20;
	}
	@Override
	public int getCount()
	{
		// This count matches the cases 0 to 6 in decodeItem.
		return 7;
	}
	@Override
	public int getLength()
	{
		return 1;
	}
	// Reads the field selected by i.
	@Override
	public void decodeItem(int i, int size, boolean tcp, byte[] bytes, Counter ctr)
	{
		// An index outside 0 to 6 matches no case and reads nothing.
		switch(i)
		{
			case 0:
				// Cases 0 and 1 pass the current field value to readOffset, so the value held
				// before the call can affect the result.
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
				this.setRepDist0(readByteValue(bytes, ctr));
				break;
			case 6:
				this.setProbs(ByteArrayBlock.readBytes(this, bytes, ctr));
				break;
		}
	}
	// Copies the fields and rebuilds the table from them.
	@Override
	public ResidualBlock nextBlock()
	{
		PolygonSc result = new PolygonSc(this.getSession());
		result.setDictSize(this.getDictSize());
		result.setLcBits(this.getLcBits());
		result.setLpBits(this.getLpBits());
		result.setPbBits(this.getPbBits());
		result.setMatchDist(this.getMatchDist());
		result.setRepDist0(this.getRepDist0());
		// The probs array is shared by reference with the copy.
		result.setProbs(this.getProbs());
		// Here repDist0 and probs take the argument places that packedLen and lastBytes take in
		// PolygonCb.
		result.setTable(MotionVectorDecoder.decodeMotionVectors(this, this.getRepDist0(), this.getProbs(), this.getDictSize(), this.getLcBits()));
		return result;
	}
}

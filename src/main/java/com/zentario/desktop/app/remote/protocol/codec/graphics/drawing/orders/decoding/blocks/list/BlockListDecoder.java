/*
 * Decodes a list of bitmap blocks from a byte array, advancing the shared Counter as it reads. A
 * header byte supplies a block size and a block count, and a second byte says how many BitmapBlock
 * entries follow. When the block count is 1, readExtraEntries reads more entries afterwards.
 */
package com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list;

import com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.bitmap.BitmapBlock;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.contracts.StreamHeader;

import java.util.LinkedList;

/**
 * Decodes a counted list of {@link BitmapBlock} entries.
 */
public class BlockListDecoder extends BlockListBase
{
	int blockSize;
	public int getBlockSize()
	{
		return this.blockSize;
	}
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	int blockCount;
	public int getBlockCount()
	{
		return this.blockCount;
	}
	public void setBlockCount(int blockCount)
	{
		this.blockCount = blockCount;
	}
	public LinkedList<StreamHeader> getEntries()
	    {
        return getItems();
    }
	
	
    public BlockListDecoder(RdpSession session)
	{
		super(session);
		this.blockSize = 0;
		this.blockCount = 0;
	}
	/**
	 * Reads the header byte and the number of blocks, then each block.
	 */
    @Override
    public void decode(byte[] bytes,Counter count){
        final Object data = null;
        RdpSession session = getSession();
        LinkedList items = getEntries();
        // low nibble: block size, high nibble: block count
        int value = readByteValue(bytes, count);
    	this.setBlockSize(value & 15);
    	// Shift binds tighter than &, so this is (value >> 4) & 15; for example, header 0x23 gives
    	// block size 3 and block count 2.
    	this.setBlockCount(value >> 4 & 15);
        int NumberOfBlocks = readByteValue(bytes, count);
        for (int i = 0; i < NumberOfBlocks; i++) {
        	BitmapBlock block = new BitmapBlock(session);
        	// The block size must be set from the header before this loop, because each block
        	// takes its format from it.
        	block.setFormat(blockSize);
        	block.decode(bytes, count);
            items.add(block);
        }
        if (sameValue(this.getBlockCount(), 1)){
        	this.readExtraEntries(bytes, count, NumberOfBlocks);
        }
    }
    
}

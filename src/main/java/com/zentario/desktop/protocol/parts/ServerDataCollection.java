package com.zentario.desktop.protocol.parts;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RawElement;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.a.b.f.c.c.f.d.l.records.FlagRecord;
import com.zentario.desktop.a.b.f.c.c.f.d.l.records.ListRecord;
import com.zentario.desktop.a.b.f.c.c.f.d.l.records.NestedRecord;
import com.zentario.desktop.a.b.f.c.c.f.d.l.records.RecordBase;
import com.zentario.desktop.a.b.f.c.c.f.d.l.records.SingleValueRecord;
import com.zentario.desktop.a.b.f.c.c.f.d.l.records.VersionedRecord;
import com.zentario.desktop.counter.api.Counter;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerDataCollection extends GccDataHeader {
	private static final Logger logger = LoggerFactory.getLogger(ServerDataCollection.class);

	private static final byte[] header = 
		new byte[] { 0x14,(byte)0x76,0x0A,0x01,0x01,0x00,0x01,(byte)0xC0,0x00,0x4D,0x63,0x44,0x6E, };
			
	LinkedList<RecordBase> blocks = null;
			
	// Constructor
	public ServerDataCollection(RdpSession session) {
		super(session);
	}
	
	@Override
	public void encode(PacketBuffer buffer) throws Exception {
		super.encode(buffer);
		buffer.write(encodeLength(42));
		buffer.write(header);

		PacketBuffer rdpDr = newOutputBuffer();
		
		for (RecordBase block : getBlocks()) {
			block.encode(rdpDr);
		}
		byte[] result = rdpDr.toByteArray();
		buffer.write(encodeLength(result.length));
		buffer.write(result);
	}

	@Override
	public void decode(byte[] buffer, Counter cursor) throws Exception {
		super.decode(buffer, cursor);

		cursor.add(8);

		cursor.add(readByteValue(buffer, cursor) + 4);
		
		readTagValue(buffer, cursor);

		readBlocks(buffer, cursor);
	}
	
	protected void readBlocks(byte[] buffer, Counter cursor) throws Exception {
		OutboundPacket block = null;
		int type = 0;
		int size = 0;
		
		while (cursor.get() < buffer.length) {
			type = readIntAt(buffer, cursor.get(), true);
			size = readIntAt(buffer, cursor.get() + 2, true);

			if (size <= 0 || size > buffer.length - cursor.get()) {
				break;
			}

			block = createBlock(type);
			if (block != null) {
				block.decode(readBytes(buffer, cursor, size), newCursor());
				if (block instanceof RecordBase) {
					getBlocks().add((RecordBase) block);
				} else {
					logger.warn("Type (" + Integer.toString(type, 16) + ") is not found");
				}
			} else {
				cursor.add(size);				
				logger.warn("Type (" + Integer.toString(type, 16) + ") is not found");
			}
		}
	}
	
	public OutboundPacket createBlock(int type) {
		OutboundPacket block = null;

		switch (type) {
			case 0xC01:
				block = new VersionedRecord(getSession());
				break;
			case 0xC02:
				block = new NestedRecord(getSession());
				break;
			case 0xC03:
				block = new ListRecord(getSession());
				break;
			case 0xC04:
				block = new SingleValueRecord(getSession());
				break;
			case 0xC08:
				block = new FlagRecord(getSession());
				break;
		}
		
		// unknown types fall back to a raw element
		if (block == null) {
			block = new RawElement(getSession());				
			logger.warn("UserData type (" + type + ") not found in array.");
		}
		
		return block;
	}

	public LinkedList<RecordBase> getBlocks() {
		if (blocks == null) {
			blocks = new LinkedList<RecordBase>();
		}
		return blocks;
	}
}

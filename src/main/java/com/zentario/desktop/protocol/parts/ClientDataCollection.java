package com.zentario.desktop.protocol.parts;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.GenericPdu;
import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference.ChannelSetupHandler;
import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference.ClientCorePdu;
import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference.ClientVersionPdu;
import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference.ServerRequestPdu;
import com.zentario.desktop.counter.api.Counter;

import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientDataCollection extends GccDataHeader {
	private static final Logger logger = LoggerFactory.getLogger(ClientDataCollection.class);
	
	// 12 bytes
	byte[] header = new byte[] { 0, 8, 0, 16, 0, 1, intToByte(0xc0), 0, 68, 0x75, 0x63, 0x61 };
			
	LinkedList<GenericPdu> blocks = null;
	
	// Constructor
	public ClientDataCollection(RdpSession session) {
		super(session);
	}
	
	@Override
	public void encode(PacketBuffer buffer) throws Exception {
		super.encode(buffer);
		
		byte[] data = serialize();
		buffer.write(encodeShortLength(data.length));
		buffer.write(data);
	}

	@Override
	public void decode(byte[] data, Counter cursor) throws Exception {
		super.decode(data, cursor);

		readLength(data, cursor);
		
		header = readBytes(data, cursor, 12);
		
		readLength(data, cursor);
		
		while (cursor.get() < data.length) {
			// each block starts with a 2-byte type followed by a 2-byte length
			int type = readIntAt(data, cursor.get(), true);
			int size = readIntAt(data, cursor.get() + 2, true);
			
			if (size <= 0) {
				break;
			}
			int blockEndIdx = cursor.get() + size;
			
			switch (type) {
				case 0xC001: {
					ClientCorePdu block = new ClientCorePdu(getSession());
					block.decode(data, cursor);
					getSession().setDesktopWidth(block.getDesktopWidth());
					getSession().setDesktopHeight(block.getDesktopHeight());
					getBlocks().add(block);
					break;
				}
				case 0xC002: {
					ClientVersionPdu block = new ClientVersionPdu(getSession());
					block.decode(data, cursor);
					getBlocks().add(block);
					break;
				}
				case 0xC003: {
					ChannelSetupHandler block = new ChannelSetupHandler(getSession());
					block.decode(data, cursor);
					getBlocks().add(block);
					break;
				}
				case 0xC004: {
					ServerRequestPdu block = new ServerRequestPdu(getSession());
					block.decode(data, cursor);
					getBlocks().add(block);
					break;
				}
				case 0xC005:
				case 0xC006:
				case 0xC008:
				case 0xC00A:
					// known types that are skipped
					break;
				default:
					logger.warn("not handled client data, type={}, see {} for detail", type, "https://docs.microsoft.com/en-us/openspecs/windows_protocols/ms-rdpbcgr/8a36630c-9c8e-4864-9382-2ec9d6f368ca");
					throw new Exception("protocol error, error client data type=" + type);
			} //end switch
			cursor.set(blockEndIdx);
		}
	}

	public byte[] serialize() throws Exception {
		PacketBuffer buffer = newOutputBuffer();
		buffer.write(getHeader());
		byte[] data = serializeBlocks();
		buffer.write(encodeShortLength(data.length));
		buffer.write(data);
		
		byte[] results  = buffer.toByteArray(); 
		
		buffer.close();
		return results;
	}

	protected byte[] serializeBlocks() throws Exception {
		PacketBuffer buffer = new PacketBuffer();
		
		for (GenericPdu block : getBlocks()) {
			block.encode(buffer);
		}
		byte[] results = buffer.toByteArray();
		buffer.close();
		return results;
	}

	public byte[] getHeader() {
		return header;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}

	public LinkedList<GenericPdu> getBlocks() {
		if (blocks == null) blocks = new LinkedList<GenericPdu>();
		return blocks;
	}
}

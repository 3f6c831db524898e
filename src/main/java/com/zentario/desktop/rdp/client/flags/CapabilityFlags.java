package com.zentario.desktop.rdp.client.flags;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class CapabilityFlags extends OutboundPacket{
	
	int flags = 0x04000000;
	
	int extraFlags = 0x00010000;
	 
	// Constructor
	public CapabilityFlags(RdpSession session) {
		super(session);
	}	
	
	@Override
	public void encode(PacketBuffer buffer) throws IOException {	
		// flags and extra flags are written combined as a single value
		buffer.write(intToBytesQuad(getFlags() | getExtraFlags(), true));
	}
	
	@Override
	public void decode(byte[] data, Counter cursor) { }
	
	public void copyFrom(CapabilityFlags other) {
		setFlags(other.getFlags());
		setExtraFlags(other.getExtraFlags());
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public int getExtraFlags() {
		return this.extraFlags;
	}
	
	public void setExtraFlags(int flags) {
		this.extraFlags = flags;
	}	
}

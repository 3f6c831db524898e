package com.zentario.desktop.rdp.client.product;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.rdp.client.flags.CapabilityFlags;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class ProductVersionData extends OutboundPacket {
    CapabilityFlags header = null;
    byte[] data = DEFAULT_DATA;
    
    public ProductVersionData(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buffer) throws IOException {
		CapabilityFlags flags = getHeader();
		flags.encode(buffer);
		buffer.write(readBytesTail(getData(), 16));
	}

	@Override
	public void decode(byte[] data, Counter cursor) {}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public CapabilityFlags getHeader() {
		if (header == null)	header = new CapabilityFlags(getSession());
		return header;
	}
}

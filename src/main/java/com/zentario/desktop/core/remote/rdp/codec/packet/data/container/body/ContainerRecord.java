package com.zentario.desktop.core.remote.rdp.codec.packet.data.container.body;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * One channel chunk: the channel PDU header followed by the chunk's data.
 */
public class ContainerRecord extends OutboundPacket {

	final FlagsRecord metadata;
	byte[] header = new byte[0];

	public ContainerRecord(RdpSession session) {
		super(session);
		metadata = new FlagsRecord(session);
	}

	@Override
	public void encode(PacketBuffer buffer) throws IOException {
		metadata.encode(buffer);
		buffer.write(header);
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		metadata.decode(data, cursor);
		header = readBytes(data, cursor);
	}

	public FlagsRecord getMetadata() {
		return metadata;
	}

	public void setHeader(byte[] header) {
		this.header = header;
	}
}

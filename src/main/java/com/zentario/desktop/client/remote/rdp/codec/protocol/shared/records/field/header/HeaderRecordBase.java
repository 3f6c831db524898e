package com.zentario.desktop.client.remote.rdp.codec.protocol.shared.records.field.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * A 16-byte GUID, such as the codec GUID that heads each entry of the bitmap codecs capability set.
 */
public class HeaderRecordBase extends OutboundPacket {

	byte[] guid = new byte[16];

	public HeaderRecordBase(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(guid);
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		guid = readBytes(data, cursor, 16);
	}

	public byte[] getGuid() {
		return guid;
	}

	public void setGuid(byte[] guid) {
		this.guid = guid;
	}
}

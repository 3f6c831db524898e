package com.zentario.desktop.irp.header;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Writes component then packetId with the same call for both. Decode reads them back in that
 * order.
 */
public class ComponentPacket extends OutboundPacket {

	int  component = 0;
	int  packetId = 0;
	
	public ComponentPacket(RdpSession session) {
		super(session);
	}
	
	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesPair(this.getComponent(), true));
		out.write(intToBytesPair(this.getPacketId(), true));
	}

	@Override
	public void decode(byte[] data, Counter position) {
		setComponent(readIntCursor(data, position, true));
		setPacketId(readIntCursor(data, position, true));
	}
	
	/**
	 * SharedHeaderBase calls this before every encode, so values set directly on a shared instance
	 * get overwritten.
	 */
	public void setComponentAndPacketId(int comp, int packetId) {
		this.setComponent(comp);
		this.setPacketId(packetId);
	}

	public int getComponent() {
		return component;
	}

	public void setComponent(int component) {
		this.component = component;
	}

	public int getPacketId() {
		return packetId;
	}

	public void setPacketId(int packetId) {
		this.packetId = packetId;
	}

	@Override
	public String toString() {
		return "Component=" + getComponent() + ", Packet Id=" + this.getPacketId();
	}
}

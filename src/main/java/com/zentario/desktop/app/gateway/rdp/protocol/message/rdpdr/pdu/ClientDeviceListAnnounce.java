package com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.irp.header.CapabilityHeader;
import com.zentario.desktop.irp.header.SharedHeaderBase;
import com.zentario.desktop.rdp.capabilities.FillerCapability;
import com.zentario.desktop.rdp.capabilities.GeneralCapability;
import com.zentario.desktop.rdp.capabilities.PlaceholderCapability;
import com.zentario.desktop.rdp.capabilities.ReservedCapability;
import com.zentario.desktop.rdp.capabilities.SpareCapability;
import com.zentario.desktop.smb.context.base.CreateContext;

import java.util.LinkedList;

/**
 * Client Core Capability Response (PAKID_CORE_CLIENT_CAPABILITY, MS-RDPEFS 2.2.2.8): the count of
 * capability sets, 2 bytes of padding, then the sets (general, printer, port, drive, smart card).
 * Decoding starts at the RDPDR header, as encode writes it; a set's body is skipped by its length.
 */
public class ClientDeviceListAnnounce extends SharedHeaderBase {

	final LinkedList<CreateContext> devices = new LinkedList<>();

	public ClientDeviceListAnnounce(RdpSession session) {
		super(session);
	}

	@Override
	public int getComponent() {
		return 0x4472;
	}

	@Override
	public int getPacketId() {
		return 0x4350;
	}

	@Override
	public void encode(PacketBuffer out) throws Exception {
		super.encode(out);
		out.write(intToBytesPair(devices.size(), true));
		out.write(intToBytesPair(0, true));
		for (CreateContext device : devices) {
			device.encode(out);
		}
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		getHeader().decode(data, cursor);
		decodeSets(data, cursor);
	}

	void decodeSets(byte[] data, Counter cursor) {
		int count = readIntCursor(data, cursor, true);
		cursor.getAndAdd(2);
		for (int i = 0; i < count; i++) {
			int start = cursor.get();
			CapabilityHeader header = new CapabilityHeader(getSession());
			header.decode(data, cursor);
			CreateContext device = createCapability(header.getType());
			device.setHeader(header);
			devices.add(device);
			cursor.set(start + header.getLength());
		}
	}

	CreateContext createCapability(int type) {
		switch (type) {
		case 1:
			return new GeneralCapability(getSession());
		case 2:
			return new SpareCapability(getSession());
		case 3:
			return new FillerCapability(getSession());
		case 4:
			return new ReservedCapability(getSession());
		default:
			return new PlaceholderCapability(getSession());
		}
	}

	public LinkedList<CreateContext> getDevices() {
		return devices;
	}
}

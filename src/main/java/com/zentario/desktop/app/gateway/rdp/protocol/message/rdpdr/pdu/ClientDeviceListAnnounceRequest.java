package com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.irp.header.AbstractCapability;
import com.zentario.desktop.irp.header.SharedHeaderBase;

import java.util.Collection;

/**
 * Client Device List Announce Request (PAKID_CORE_DEVICELIST_ANNOUNCE, MS-RDPEFS 2.2.2.9): the
 * devices registered on the session's rdpdr channel, each a DEVICE_ANNOUNCE.
 */
public class ClientDeviceListAnnounceRequest extends SharedHeaderBase {

	public ClientDeviceListAnnounceRequest(RdpSession session) {
		super(session);
	}

	@Override
	public int getComponent() {
		return 0x4472;
	}

	@Override
	public int getPacketId() {
		return 0x4441;
	}

	@Override
	public void encode(PacketBuffer out) throws Exception {
		super.encode(out);
		Collection<AbstractCapability> devices = getSession().getRemoteAppChannel().getChannels().values();
		out.write(intToBytesQuad(devices.size(), true));
		for (AbstractCapability device : devices) {
			device.encode(out);
		}
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
	}
}

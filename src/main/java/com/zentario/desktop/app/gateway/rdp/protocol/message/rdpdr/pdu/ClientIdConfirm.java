package com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu;

import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.base.HeaderAware;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

/**
 * Server Core Capability Request (PAKID_CORE_SERVER_CAPABILITY, MS-RDPEFS 2.2.2.7): the server's
 * capability sets, laid out like the client's response.
 */
public class ClientIdConfirm extends ClientDeviceListAnnounce implements HeaderAware {

	public ClientIdConfirm(RdpSession session) {
		super(session);
	}

	/**
	 * Decoded from after the RDPDR header, which the channel has read.
	 */
	@Override
	public void decode(byte[] data, Counter cursor) {
		decodeSets(data, cursor);
	}

	@Override
	public int getPacketId() {
		return 0x5350;
	}
}

package com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu;

import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.base.HeaderAware;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.irp.header.SharedHeaderBase;

/**
 * Server User Logged On (PAKID_CORE_USER_LOGGEDON, MS-RDPEFS 2.2.2.5): no body; the client
 * announces its devices on it.
 */
public class DeviceAnnounceResponse extends SharedHeaderBase implements HeaderAware {

	public DeviceAnnounceResponse(RdpSession session) {
		super(session);
	}

	@Override
	public int getComponent() {
		return 0x4472;
	}

	@Override
	public int getPacketId() {
		return 0x554C;
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
	}
}

package com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu;

import com.zentario.desktop.codec.RdpSession;

/**
 * Server Client ID Confirm (PAKID_CORE_CLIENTID_CONFIRM, MS-RDPEFS 2.2.2.6): the version and the
 * client id the server settled on; same fields as the announce.
 */
public class ServerAnnounceRequest extends CoreCapability {

	public ServerAnnounceRequest(RdpSession session) {
		super(session);
	}

	@Override
	public int getPacketId() {
		return 0x4343;
	}
}

package com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu;

import com.zentario.desktop.codec.RdpSession;

/**
 * Client Announce Reply (PAKID_CORE_CLIENTID_CONFIRM, MS-RDPEFS 2.2.2.3): the client's version
 * and its client id, laid out like the server's announce.
 */
public class ClientCoreCapabilityResponse extends CoreCapability {

	public ClientCoreCapabilityResponse(RdpSession session) {
		super(session);
	}

	@Override
	public int getPacketId() {
		return 0x4343;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.version = minorVersion;
	}

	/**
	 * @param version the client id
	 */
	public void setVersion(int version) {
		this.userVersion = version;
	}
}

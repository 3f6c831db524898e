package com.zentario.desktop.protocol.license.msg;

import com.zentario.desktop.codec.RdpSession;

/**
 * The LMT_UPGRADE_LICENSE form. It decodes exactly like LicenseInfoMessage; only the type differs.
 */
public class LicenseAckMessage extends EncryptedLicenseMessage {

	public LicenseAckMessage(RdpSession session) {
		super(session);
	}

	@Override
	public int getMessageType() {
		return LicenseMessage.LMT_UPGRADE_LICENSE;
	}

}

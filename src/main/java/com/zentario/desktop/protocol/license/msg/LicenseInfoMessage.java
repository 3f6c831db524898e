package com.zentario.desktop.protocol.license.msg;

import com.zentario.desktop.codec.RdpSession;

/**
 * The LMT_NEW_LICENSE form. All decoding is inherited from EncryptedLicenseMessage.
 */
public class LicenseInfoMessage extends EncryptedLicenseMessage {

	public LicenseInfoMessage(RdpSession session) {
		super(session);
	}

	@Override
	public int getMessageType() {
		return LicenseMessage.LMT_NEW_LICENSE;
	}

}

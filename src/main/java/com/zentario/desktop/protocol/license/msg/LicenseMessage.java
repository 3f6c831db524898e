package com.zentario.desktop.protocol.license.msg;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;

/**
 * Base of all license messages. getMessageType supplies the value LicenseMessageCodec writes into
 * the header on encode.
 */
public abstract class LicenseMessage extends OutboundPacket {

	public static final int	LMT_LICENSE_REQUEST						= 0x01;
	public static final int	LMT_PLATFORM_CHALLENGE					= 0x02;
	public static final int	LMT_NEW_LICENSE							= 0x03;
	public static final int	LMT_UPGRADE_LICENSE						= 0x04;
	public static final int	LMT_LICENSE_INFO						= 0x12;
	public static final int	LMT_NEW_LICENSE_REQUEST					= 0x13;
	public static final int	LMT_PLATFORM_CHALLENGE_RESPONSE			= 0x15;
	/**
	 * The codec decodes this type as a LicenseErrorBlock.
	 */
	public static final int	LMT_ERROR_ALERT							= 0xFF;

	public LicenseMessage(RdpSession session) {
		super(session);

	}

	public abstract int getMessageType();

}

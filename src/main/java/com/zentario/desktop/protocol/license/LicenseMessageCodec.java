package com.zentario.desktop.protocol.license;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.HeaderBlock;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.LicenseErrorBlock;
import com.zentario.desktop.protocol.license.msg.ConnectRequestMessage;
import com.zentario.desktop.protocol.license.msg.LicenseAckMessage;
import com.zentario.desktop.protocol.license.msg.LicenseInfoMessage;
import com.zentario.desktop.protocol.license.msg.LicenseMessage;
import com.zentario.desktop.protocol.license.msg.LicenseRequestMessage;
import com.zentario.desktop.protocol.license.msg.LicenseResponseMessage;
import com.zentario.desktop.protocol.license.msg.ProductInfoMessage;
import com.zentario.desktop.protocol.license.msg.ServerHelloMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps one license message behind a HeaderBlock. On decode, the header's type chooses which
 * message class parses the body.
 */
public class LicenseMessageCodec extends OutboundPacket {

	private static final Logger	log				= LoggerFactory.getLogger(LicenseMessageCodec.class);

	HeaderBlock					header			= null;
	LicenseMessage				message			= null;

	public LicenseMessageCodec(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buf) throws Exception {
		byte[] defaultData = LicenseMessageCodec.DEFAULT_DATA_BYTES;
		LicenseMessage msg = getMessage();
		byte[] msgBytes = msg.toBytes();

		HeaderBlock hdr = getHeader();
		// The header type and length are recomputed from the message on every encode, so values
		// set on the header beforehand are overwritten.
		hdr.setType(msg.getMessageType());
		// Four is added to the body length, so a 20-byte body is recorded as 24.
		hdr.setLength(msgBytes.length + 4);
		// The header goes out before the body, the same order decode reads them in.
		buf.write(hdr.toBytes());

		buf.write(msgBytes);
	}

	@Override
	public void decode(byte[] data, Counter c) throws Exception {
		// The header must be decoded first: its type picks the message class, and after it c
		// points at the body.
		getHeader().decode(data, c);
		int msgType = getHeader().getType();
		createMessage(msgType).decode(data, c);
	}

	/**
	 * The pairing is by code, not by name: LMT_LICENSE_REQUEST builds a ServerHelloMessage, and
	 * LMT_LICENSE_INFO builds a ProductInfoMessage. The result also becomes this codec's message.
	 * An unknown type is logged with its value.
	 */
	public LicenseMessage createMessage(int msgType) {
		LicenseMessage result = null;

		switch (msgType) {
			case LicenseMessage.LMT_LICENSE_REQUEST:
				result = new ServerHelloMessage(getSession());
				break;
			case LicenseMessage.LMT_PLATFORM_CHALLENGE:
				result = new ConnectRequestMessage(getSession());
				break;
			case LicenseMessage.LMT_NEW_LICENSE:
				result = new LicenseInfoMessage(getSession());
				break;
			case LicenseMessage.LMT_UPGRADE_LICENSE:
				result = new LicenseAckMessage(getSession());
				break;
			case LicenseMessage.LMT_LICENSE_INFO:
				result = new ProductInfoMessage(getSession());
				break;
			case LicenseMessage.LMT_NEW_LICENSE_REQUEST:
				result = new LicenseRequestMessage(getSession());
				break;
			case LicenseMessage.LMT_PLATFORM_CHALLENGE_RESPONSE:
				result = new LicenseResponseMessage(getSession());
				break;
			case LicenseMessage.LMT_ERROR_ALERT:
				result = new LicenseErrorBlock(getSession());
				break;
			default:
				log.warn("Type of license message (" + msgType + ") is not found.");
		}

		setMessage(result);

		return result;
	}

	public HeaderBlock getHeader() {
		// Created on first use, so decode and a later encode work on the same header instance.
		if (header == null) {
			header = new HeaderBlock(getSession());
		}
		return header;
	}

	public LicenseMessage getMessage() {
		return message;
	}

	public void setMessage(LicenseMessage value) {
		message = value;
		// Every message stored here receives this codec's settings.
		message.setSettings(getSettings());
	}

}

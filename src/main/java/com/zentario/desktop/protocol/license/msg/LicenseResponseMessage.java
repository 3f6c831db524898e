package com.zentario.desktop.protocol.license.msg;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.TypedDataBlock;

import java.io.IOException;

/**
 * Outgoing LMT_PLATFORM_CHALLENGE_RESPONSE message. Unlike the versioned messages it has no
 * version prefix. connectRequest is held for callers and is never encoded.
 */
public class LicenseResponseMessage extends LicenseMessage {

	TypedDataBlock			encryptedBlock	= null;
	TypedDataBlock			macBlock		= null;
	/**
	 * Sent unchanged unless setSignature replaces it.
	 */
	byte[]					signature		= LicenseResponseMessage.DEFAULT_MAC_BYTES;

	ConnectRequestMessage	connectRequest	= null;

	public LicenseResponseMessage(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buf) throws IOException {
		// Wire order is encrypted block, then MAC block, then signature.
		getEncryptedBlock().encode(buf);
		getMacBlock().encode(buf);
		buf.write(getSignature());
	}

	@Override
	public void decode(byte[] data, Counter c) {
	}

	@Override
	public int getMessageType() {
		return LicenseMessage.LMT_PLATFORM_CHALLENGE_RESPONSE;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public TypedDataBlock getEncryptedBlock() {
		if (encryptedBlock == null) {
			encryptedBlock = new TypedDataBlock(getSession());
			encryptedBlock.setType(9);
		}
		return encryptedBlock;
	}

	public TypedDataBlock getMacBlock() {
		if (macBlock == null) {
			macBlock = new TypedDataBlock(getSession());
			// Both blocks carry type 9, so on the wire only their position tells them apart.
			macBlock.setType(9);
		}
		return macBlock;
	}

	public ConnectRequestMessage getConnectRequest() {
		return connectRequest;
	}

	public void setConnectRequest(ConnectRequestMessage connectRequest) {
		this.connectRequest = connectRequest;
	}
}

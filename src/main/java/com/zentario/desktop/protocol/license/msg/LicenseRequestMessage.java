package com.zentario.desktop.protocol.license.msg;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.TypedDataBlock;

import java.io.IOException;

/**
 * Outgoing LMT_NEW_LICENSE_REQUEST message: the versioned base fields, followed by the nonce and
 * token blocks.
 */
public class LicenseRequestMessage extends VersionedLicenseMessage {

	TypedDataBlock	nonce			= null;
	TypedDataBlock	token			= null;

	public LicenseRequestMessage(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buf) throws IOException {
		// The base fields must precede nonce and token on the wire.
		super.encode(buf);
		
		getNonce().encode(buf);
		getToken().encode(buf);
	}

	@Override
	public int getMessageType() {
		return LicenseMessage.LMT_NEW_LICENSE_REQUEST;
	}

	public TypedDataBlock getNonce() {
		if (nonce == null) {
			nonce = new TypedDataBlock(getSession());
			// The block types are set once on creation: 15 for nonce, 16 for token.
			nonce.setType(15);
		}
		return nonce;
	}

	public TypedDataBlock getToken() {
		if (token == null) {
			token = new TypedDataBlock(getSession());
			token.setType(16);
		}
		return token;
	}

}

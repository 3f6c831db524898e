package com.zentario.desktop.protocol.license.msg;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.TypedDataBlock;

import java.io.IOException;

/**
 * Outgoing LMT_LICENSE_INFO message. It holds the versioned base fields, then two typed blocks,
 * then the signature.
 */
public class ProductInfoMessage extends VersionedLicenseMessage {

	TypedDataBlock	firstBlock	= null;
	TypedDataBlock	secondBlock	= null;
	/**
	 * Written as-is on encode unless setSignature replaces it. Its length is not checked here.
	 */
	byte[]			signature	= ProductInfoMessage.DEFAULT_MAC_BYTES;

	public ProductInfoMessage(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buf) throws IOException {
		// The base fields must come first on the wire, so this call stays ahead of the blocks.
		super.encode(buf);

		getFirstBlock().encode(buf);
		getSecondBlock().encode(buf);

		buf.write(getSignature());
	}

	@Override
	public int getMessageType() {
		return LicenseMessage.LMT_LICENSE_INFO;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public TypedDataBlock getFirstBlock() {
		if (firstBlock == null) {
			firstBlock = new TypedDataBlock(getSession());
			// Both blocks get type 1 on first access. Callers fill in the data, not the type.
			firstBlock.setType(1);
		}
		return firstBlock;
	}

	public TypedDataBlock getSecondBlock() {
		if (secondBlock == null) {
			secondBlock = new TypedDataBlock(getSession());
			secondBlock.setType(1);
		}
		return secondBlock;
	}

}

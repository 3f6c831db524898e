package com.zentario.desktop.protocol.license.msg;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.TypedDataBlock;
import com.zentario.desktop.rdp.client.flags.CapabilityFlags;

import java.io.IOException;

/**
 * Base for outgoing license messages that begin with a version, status flags, a trailer and a
 * checksum block. Subclasses append their own fields after super.encode.
 */
public abstract class VersionedLicenseMessage extends LicenseMessage {

	/**
	 * Written through intToBytesQuad, not the pair form used for the int messages. The default is
	 * 1.
	 */
	int					protocolVersion	= 1;
	CapabilityFlags		statusInfo		= null;
	byte[]				trailer			= VersionedLicenseMessage.DEFAULT_RANDOM_BYTES;
	TypedDataBlock		checksum		= null;

	public VersionedLicenseMessage(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buf) throws IOException {
		buf.write(intToBytesQuad(getProtocolVersion(), true));
		getStatusInfo().encode(buf);
		// The trailer is written as-is, DEFAULT_RANDOM_BYTES unless setTrailer replaced it. No
		// length is enforced here.
		buf.write(getTrailer());
		getChecksum().encode(buf);
	}

	@Override
	public void decode(byte[] data, Counter c) {

	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public CapabilityFlags getStatusInfo() {
		if (statusInfo == null) {
			statusInfo = new CapabilityFlags(getSession());
		}
		return statusInfo;
	}

	public byte[] getTrailer() {
		return trailer;
	}

	public void setTrailer(byte[] trailer) {
		this.trailer = trailer;
	}

	public TypedDataBlock getChecksum() {
		if (checksum == null) {
			checksum = new TypedDataBlock(getSession());
			// The checksum block is typed 2 when first created.
			checksum.setType(2);
		}
		return checksum;
	}

}

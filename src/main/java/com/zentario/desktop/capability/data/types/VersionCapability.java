package com.zentario.desktop.capability.data.types;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class VersionCapability extends Capability {

	int version = 0;
	int	flags = 0;
	
	public VersionCapability(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		// Version comes first, then flags, in the same order that decode reads them back.
		out.write(intToBytesQuad(getVersion(), true));
		out.write(intToBytesQuad(getFlags(), true));
	}

	@Override
	public void decode(byte[] data, Counter position) {
		setVersion(readLongLow(data, position, true));
		setFlags(readLongLow(data, position, true));
		// Decoding also pushes the flags into the session's clipboard channel, so decode changes
		// more than this object.
		getSession().getClipboardChannel().setGeneralFlags(getFlags());
	}

	@Override
	public int getType() {
		// Matches the type 1 branch in CapabilityBlock.decode.
		return 0x01;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
	public String toString() {
		return "Version=" + this.getVersion() + ", General Flags=" + this.getFlags();

	}
	
}

package com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu;

import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.base.HeaderAware;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.irp.header.SharedHeaderBase;

/**
 * Server Announce Request (PAKID_CORE_SERVER_ANNOUNCE, MS-RDPEFS 2.2.2.2): the server's protocol
 * version and the client id it proposes. The version is the minor version.
 */
public class CoreCapability extends SharedHeaderBase implements HeaderAware {

	int majorVersion;
	int version;
	int userVersion;

	public CoreCapability(RdpSession session) {
		super(session);
	}

	@Override
	public int getComponent() {
		return 0x4472;
	}

	@Override
	public int getPacketId() {
		return 0x496E;
	}

	@Override
	public void encode(PacketBuffer out) throws Exception {
		super.encode(out);
		out.write(intToBytesPair(majorVersion, true));
		out.write(intToBytesPair(version, true));
		out.write(intToBytesQuad(userVersion, true));
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		majorVersion = readIntCursor(data, cursor, true);
		version = readIntCursor(data, cursor, true);
		userVersion = readLongLow(data, cursor, true);
	}

	public int getVersion() {
		return version;
	}

	/**
	 * @return the client id the server proposes
	 */
	public int getUserVersion() {
		return userVersion;
	}
}

package com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.irp.header.SharedHeaderBase;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Client Name Request (PAKID_CORE_CLIENT_NAME, MS-RDPEFS 2.2.2.4): the computer name, null
 * terminated, in UTF-16LE when the unicode flag is set, else in ASCII.
 */
public class ClientNameRequest extends SharedHeaderBase {

	int unicodeFlag;
	int codePage;
	String name = "";

	public ClientNameRequest(RdpSession session) {
		super(session);
	}

	@Override
	public int getComponent() {
		return 0x4472;
	}

	@Override
	public int getPacketId() {
		return 0x434E;
	}

	Charset charset() {
		return unicodeFlag != 0 ? StandardCharsets.UTF_16LE : StandardCharsets.US_ASCII;
	}

	@Override
	public void encode(PacketBuffer out) throws Exception {
		super.encode(out);
		byte[] bytes = (name + "\0").getBytes(charset());
		out.write(intToBytesQuad(unicodeFlag, true));
		out.write(intToBytesQuad(codePage, true));
		out.write(intToBytesQuad(bytes.length, true));
		out.write(bytes);
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		unicodeFlag = readLongLow(data, cursor, true);
		codePage = readLongLow(data, cursor, true);
		int length = readLongLow(data, cursor, true);
		name = new String(readBytes(data, cursor, length), charset()).replace("\0", "");
	}

	public void setUnicodeFlag(int unicodeFlag) {
		this.unicodeFlag = unicodeFlag;
	}

	public void setCodePage(int codePage) {
		this.codePage = codePage;
	}

	public void setName(String name) {
		this.name = name;
	}
}

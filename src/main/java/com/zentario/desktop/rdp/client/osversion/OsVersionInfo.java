package com.zentario.desktop.rdp.client.osversion;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.os.WindowsVersion;
import com.zentario.desktop.counter.api.Counter;

import java.nio.charset.StandardCharsets;

public class OsVersionInfo extends OutboundPacket {
	WindowsVersion versionHelper = null;
	String companyName = "";
	String productId = "";
	
	public OsVersionInfo(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buffer) {
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		WindowsVersion parent = getVersionHelper();
		parent.decode(data, cursor);
		setCompanyName(new String(readSizedBytes(data, cursor), StandardCharsets.UTF_16LE));
		setProductId(new String(readSizedBytes(data, cursor), StandardCharsets.UTF_16LE));
	}

	private byte[] readSizedBytes(byte[] data, Counter cursor) {
		int length = readLongLow(data, cursor, true);
		if (length < 0 || length > data.length - cursor.get()) {
			throw new IllegalArgumentException("invalid field length: " + length);
		}
		return readBytes(data, cursor, length);
	}

	public WindowsVersion getVersionHelper() {
		if (versionHelper == null) versionHelper = new WindowsVersion(getSession());
		return versionHelper;
	}

	
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	@Override
	public String toString() {
		return "Operating System Version : " + getVersionHelper() + 
				"\r\nCompany Name=" + getCompanyName() +
				"\r\nProduct Id=" + getProductId();
	}
}

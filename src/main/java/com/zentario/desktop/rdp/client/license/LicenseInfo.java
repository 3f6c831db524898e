package com.zentario.desktop.rdp.client.license;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.os.WindowsVersion;
import com.zentario.desktop.counter.api.Counter;

import java.nio.charset.StandardCharsets;

public class LicenseInfo extends OutboundPacket {
	WindowsVersion versionHelper = null;
	String scope = "";
	String companyName = "";
	String productId = "";
	byte[] licenseInfo = DEFAULT_BYTES;
	
	public LicenseInfo(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buffer) {
	}

	@Override
	public void decode(byte[] data, Counter cursor) {
		WindowsVersion version = getVersionHelper();
		version.decode(data, cursor);
		setScope(new String(readSizedBytes(data, cursor), StandardCharsets.US_ASCII));
		setCompanyName(new String(readSizedBytes(data, cursor), StandardCharsets.UTF_16LE));
		setProductId(new String(readSizedBytes(data, cursor), StandardCharsets.UTF_16LE));
		setLicenseInfo(readSizedBytes(data, cursor));
	}

	private byte[] readSizedBytes(byte[] data, Counter cursor) {
		int length = readLongLow(data, cursor, true);
		if (length < 0 || length > data.length - cursor.get()) {
			throw new IllegalArgumentException("invalid field length: " + length);
		}
		return readBytes(data, cursor, length);
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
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

	public byte[] getLicenseInfo() {
		return licenseInfo;
	}

	public void setLicenseInfo(byte[] licenseInfo) {
		this.licenseInfo = licenseInfo;
	}

	public WindowsVersion getVersionHelper() {
		if (versionHelper == null) versionHelper = new WindowsVersion(getSession());
		return versionHelper;
	}

	@Override
	public String toString() {
		return "Operating System Version:" + getVersionHelper() +
				"\r\nScope=" + getScope() +
				"\r\nCompany Name=" + getCompanyName() +
				"\r\nProduct Id=" + getProductId() +
				"\r\nLicense Info=\r\n" + toBase64(getLicenseInfo());
	}	
}

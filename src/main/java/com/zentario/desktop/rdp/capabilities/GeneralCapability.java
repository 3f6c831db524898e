/*
 * Holds the general capability set, body type 1, as ten integer fields and converts it to and from
 * bytes. writeBody and decode walk the fields in the same fixed order. The two protocol version
 * fields go through the pair-sized helpers and the other eight through the quad-sized ones, so
 * bytes written by one line up field for field with the reads of the other. toString lists every
 * field after the base class's description.
 */
package com.zentario.desktop.rdp.capabilities;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.smb.context.base.CreateContext;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class GeneralCapability extends CreateContext
{
	/**
	 * All ten fields start at zero until decode or a setter fills them.
	 */
	int osType;
	int osVersion;
	int protocolMajorVersion;
	int protocolMinorVersion;
	int ioCode1;
	int ioCode2;
	int extendedPdu;
	int extraFlags1;
	int extraFlags2;
	int specialTypeDeviceCap;

	public GeneralCapability(RdpSession parent)
	{
		super(parent);
	}

	@Override
	public int getBodyType()
	{
		// Tells the base class which body this is; the other capability bodies in this package use
		// 2, 3, 4 and 5.
		return 1;
	}

	/**
	 * The write order is the wire layout. Moving a line here needs the matching move in decode, or
	 * every later field is read from the wrong offset.
	 */
	@Override
	public void writeBody(PacketBuffer ret) throws IOException {
		ret.write(intToBytesQuad(getOsType(), true));
		ret.write(intToBytesQuad(getOsVersion(), true));
		// Only the two version fields use the pair helper, matching the two readIntCursor calls in
		// decode.
		ret.write(intToBytesPair(getProtocolMajorVersion(), true));
		ret.write(intToBytesPair(getProtocolMinorVersion(), true));
		ret.write(intToBytesQuad(getIoCode1(), true));
		ret.write(intToBytesQuad(getIoCode2(), true));
		ret.write(intToBytesQuad(getExtendedPdu(), true));
		ret.write(intToBytesQuad(getExtraFlags1(), true));
		ret.write(intToBytesQuad(getExtraFlags2(), true));
		ret.write(intToBytesQuad(getSpecialTypeDeviceCap(), true));
	}

	/**
	 * Every read advances the shared counter, so each value is taken right after the previous one.
	 * The counter ends just past the special device field, and the caller continues from there.
	 */
	@Override
	public void decode(byte[] data, Counter counter)
	{
		// Read OS Type
		setOsType(readLongLow(data, counter, true));

		// Read OS Version
		setOsVersion(readLongLow(data, counter, true));

		// Protocol Major Version
		setProtocolMajorVersion(readIntCursor(data, counter, true));

		// Protocol Minor Version
		setProtocolMinorVersion(readIntCursor(data, counter, true));

		// Read I/O Code 1
		setIoCode1(readLongLow(data, counter, true));

		// Read I/O Code 2
		setIoCode2(readLongLow(data, counter, true));

		// Extended PDU
		setExtendedPdu(readLongLow(data, counter, true));

		// Extra Flags 1
		setExtraFlags1(readLongLow(data, counter, true));

		// Extra Flags 2
		setExtraFlags2(readLongLow(data, counter, true));

		// Special Type Device Cap
		setSpecialTypeDeviceCap(readLongLow(data, counter, true));

	}

	public int getOsType() {
		return osType;
	}

	public void setOsType(int osType) {
		this.osType = osType;
	}

	public int getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(int osVersion) {
		this.osVersion = osVersion;
	}

	public int getProtocolMajorVersion() {
		return protocolMajorVersion;
	}

	public void setProtocolMajorVersion(int protocolMajorVersion) {
		this.protocolMajorVersion = protocolMajorVersion;
	}

	public int getProtocolMinorVersion() {
		return protocolMinorVersion;
	}

	public void setProtocolMinorVersion(int protocolMinorVersion) {
		this.protocolMinorVersion = protocolMinorVersion;
	}

	public int getIoCode1() {
		return ioCode1;
	}

	public void setIoCode1(int ioCode1) {
		this.ioCode1 = ioCode1;
	}

	public int getIoCode2() {
		return ioCode2;
	}

	public void setIoCode2(int ioCode2) {
		this.ioCode2 = ioCode2;
	}

	public int getExtendedPdu() {
		return extendedPdu;
	}

	public void setExtendedPdu(int extendedPdu) {
		this.extendedPdu = extendedPdu;
	}

	public int getExtraFlags1() {
		return extraFlags1;
	}

	public void setExtraFlags1(int extraFlags1) {
		this.extraFlags1 = extraFlags1;
	}

	public int getExtraFlags2() {
		return extraFlags2;
	}

	public void setExtraFlags2(int extraFlags2) {
		this.extraFlags2 = extraFlags2;
	}

	public int getSpecialTypeDeviceCap() {
		return specialTypeDeviceCap;
	}

	public void setSpecialTypeDeviceCap(int specialTypeDeviceCap) {
		this.specialTypeDeviceCap = specialTypeDeviceCap;
	}

	@Override
	public String toString() {
		// Fields are joined with CRLF line breaks, two per line where they pair up.
		return super.toString() +
				"\r\nOS Type="+getOsType()+", OS Version="+getOsVersion()+",\r\n"
				+"Protocol Major Version=" + getProtocolMajorVersion() + ", Protocol Minor Version=" + getProtocolMinorVersion() + ",\r\n"
				+"IO Code1=" + getIoCode1() + ", IO Code2=" + getIoCode2() + ",\r\n"
				+"Extended PDU=" + getExtendedPdu() + ",\r\n"
				+"Extra Flags 1=" + getExtraFlags1() + ", Extra Flags 2=" + getExtraFlags2() + ",\r\n"
				+"Special Type Device Cap=" + getSpecialTypeDeviceCap();

	}

}

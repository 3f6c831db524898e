/*
 * Holds an operating system version as a minor and a major number, read from or written to a
 * packet, and turns the pair into a readable name on decode. Both fields are two-byte values,
 * minor first, and encode writes them back in that same order, so a decode followed by an encode
 * gives the same bytes. Only decode or setOsName set the name, so setting the numbers directly
 * leaves it stale.
 */
package com.zentario.desktop.os;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class WindowsVersion extends OutboundPacket {
	int minor = 0;
	int major = 0;
	String osName = "";

	public WindowsVersion(RdpSession ctx) {
		super(ctx);
	}

	@Override
	public void encode(PacketBuffer out) throws IOException {
		out.write(intToBytesPair(getMinor(), true));
		out.write(intToBytesPair(getMajor(), true));
	}

	@Override
	public void decode(byte[] content, Counter cursor) {
		setMinor(readIntCursor(content, cursor, true));
		setMajor(readIntCursor(content, cursor, true));
		// Builds a "major.minor" key: major 6 and minor 1 give "6.1", which picks the Windows 7
		// line below. Any pair not listed, such as 6.4, falls through to "Unknown OS".
		String s = Integer.toString(getMajor()) + "." + Integer.toString(getMinor());
		if (s.equals("5.0")) {
			setOsName("Windows 2000");
		} else if (s.equals("5.1")) {
			setOsName("Windows XP");
		} else if (s.equals("5.2")) {
			setOsName("Windows XP 64-Bit Edition or Windows Server 2003 or Windows Server 2003 R2");
		} else if (s.equals("6.0")) {
			setOsName("Windows Vista or Windows Server 2008");
		} else if (s.equals("6.1")) {
			setOsName("Windows Server 2008 R2 or Windows 7");
		} else if (s.equals("6.2")) {
			setOsName("Windows Server 2012 or Windows 8");
		} else if (s.equals("6.3")) {
			setOsName("Windows Server 2012 R2 or Windows 8.1");
		} else if (s.equals("10.0")) {
			setOsName("Windows 10 or Windows Server 2016 Technical Preview");
		} else {
			setOsName("Unknown OS");
		}
	}

	public int getMinor() {
		return minor;
	}

	public void setMinor(int minor) {
		this.minor = minor;
	}

	public int getMajor() {
		return major;
	}

	public void setMajor(int major) {
		this.major = major;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	@Override
	public String toString() {
		return "Major=" + getMajor() + ", Minor=" + getMinor();
	}
}

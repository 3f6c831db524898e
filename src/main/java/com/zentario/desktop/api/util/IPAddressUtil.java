package com.zentario.desktop.api.util;

import com.google.common.net.InetAddresses;

/**
 * Tests and converts IP address literals without any name lookup.
 */
public class IPAddressUtil {
    private IPAddressUtil() {
    }

    public static boolean isIPv4LiteralAddress(String src) {
        return src != null && src.indexOf(':') < 0 && InetAddresses.isInetAddress(src);
    }

    public static boolean isIPv6LiteralAddress(String src) {
        return src != null && src.indexOf(':') >= 0 && InetAddresses.isInetAddress(src);
    }

    /** The 4 address bytes, or null when src is not an IPv4 literal. */
    public static byte[] textToNumericFormatV4(String src) {
        return isIPv4LiteralAddress(src) ? InetAddresses.forString(src).getAddress() : null;
    }

    /** The 16 address bytes, or null when src is not an IPv6 literal. */
    public static byte[] textToNumericFormatV6(String src) {
        if (!isIPv6LiteralAddress(src)) {
            return null;
        }
        byte[] addr = InetAddresses.forString(src).getAddress();
        if (addr.length == 4) {
            // an IPv4-mapped literal (::ffff:a.b.c.d) comes back as 4 bytes
            byte[] mapped = new byte[16];
            mapped[10] = (byte) 0xff;
            mapped[11] = (byte) 0xff;
            System.arraycopy(addr, 0, mapped, 12, 4);
            addr = mapped;
        }
        return addr;
    }
}

/*
 * Turns a numeric platform code and version code into readable text. Both tables are filled once
 * in static initializers. describe looks up each code and uses the 0x00 "Unspecified" entry when a
 * code is unknown, then joins the two names with " - ". For example, describe(0x01, 0x03) gives
 * "Windows platform - Windows NT", and describe(0x42, 0x09) gives "Unspecified platform - Windows
 * RT".
 */
package com.zentario.desktop.screen.codec;

import com.zentario.desktop.protocol.contracts.Encoder;

import java.util.HashMap;
import java.util.Map;

public class PlatformNames implements Encoder {
    /**
     * Platform codes 0x00 to 0x08.
     */
    private static Map<Integer, String> platformNames;
    /**
     * Version codes 0x00 to 0x09, looked up separately from the platform, so any pair can be
     * combined.
     */
    private static Map<Integer, String> versionNames;

    static {
        platformNames = new HashMap<Integer, String>() {
            {
                put(0x00, "Unspecified platform");
                put(0x01, "Windows platform");
                put(0x02, "OS/2 platform");
                put(0x03, "Macintosh platform");
                put(0x04, "UNIX platform");
                put(0x05, "iOS platform");
                put(0x06, "OS X platform");
                put(0x07, "Android platform");
                put(0x08, "Chrome OS platform");
            }
        };
    }

    static {
        versionNames = new HashMap<Integer, String>() {
            {
                put(0x00, "Unspecified version");
                put(0x01, "Windows 3.1x");
                put(0x02, "Windows 95");
                put(0x03, "Windows NT");
                put(0x04, "OS/2 2.1");
                put(0x05, "PowerPC");
                put(0x06, "Macintosh");
                put(0x07, "Native X Server");
                put(0x08, "Pseudo X Server");
                put(0x09, "Windows RT");
            }
        };
    }

    public static String describe(int platform, int version) {
        final String pn = PlatformNames.platformNames.containsKey(platform) ?
                PlatformNames.platformNames.get(platform) :
                PlatformNames.platformNames.get(0x00);
        final String vn = PlatformNames.versionNames.containsKey(version) ?
                PlatformNames.versionNames.get(version) :
                PlatformNames.versionNames.get(0x00);
        return pn + " - " + vn;
    }

}

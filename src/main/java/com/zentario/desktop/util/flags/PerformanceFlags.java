/*
 * Turns a pipe-separated list of performance option names into the bitwise OR of their values.
 */
package com.zentario.desktop.util.flags;

import com.zentario.desktop.protocol.contracts.Encoder;

import java.util.HashMap;
import java.util.Map;

public final class PerformanceFlags implements Encoder {

    private static final Map<String, Integer> flagValues = new HashMap<String, Integer>() {
        {
            put("PERF_DISABLE_WALLPAPER", 0x00000001);
            put("PERF_DISABLE_FULLWINDOWDRAG", 0x00000002);
            put("PERF_DISABLE_MENUANIMATIONS", 0x00000004);
            put("PERF_DISABLE_THEMING", 0x00000008);
            put("PERF_DISABLE_CURSOR_SHADOW", 0x00000020);
            put("PERF_DISABLE_CURSORSETTINGS", 0x00000040);
            put("PERF_ENABLE_FONT_SMOOTHING", 0x00000080);
            put("PERF_ENABLE_DESKTOP_COMPOSITION", 0x00000100);
        }
    };

    public static int parseFlags(String flagString) {
        int flags = 0;
        // Each piece is trimmed, so "PERF_DISABLE_WALLPAPER | PERF_DISABLE_THEMING" gives 0x1 |
        // 0x8 = 0x9.
        for (String flag : flagString.split("\\|")) {
            flag = flag.trim();
            // Unknown names are skipped, not rejected, and a repeated name only sets the same bit
            // again. An empty or unmatched string gives 0.
            if (flagValues.containsKey(flag)) {
                flags |= flagValues.get(flag);
            }
        }

        return flags;
    }
}

/*
 * Color depth choices; code() gives 1 for gray scale up to 4 for true color.
 */
package com.zentario.desktop.api.cache;

public enum ColorScheme {
    GRAY_SCALE(1),
    COLOR_256(2),
    HIGH_COLOR(3),
    TRUE_COLOR(4);

    private int code;

    ColorScheme(int code) {
        this.code = code;
    }

    public int code() {
        return code;
    }
}

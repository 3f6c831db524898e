package com.zentario.desktop.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Credentials travel from the xrdp module Base64-encoded (UTF-8); decrypt turns each back into
 * text, a missing value stays null.
 */
public class CredentialCipher {
    public static String[] decrypt(String[] values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = values[i] == null ? null : new String(Base64.getDecoder().decode(values[i]), StandardCharsets.UTF_8);
        }
        return out;
    }
}

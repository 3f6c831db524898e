package com.zentario.desktop.util;

import java.util.Base64;

/**
 * Text form of binary data (Base64).
 */
public class ByteEncoder {
    private ByteEncoder() {
    }

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static String encode(byte[] data, int off, int len) {
        return new String(Base64.getEncoder().encode(java.nio.ByteBuffer.wrap(data, off, len)).array(),
                java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}

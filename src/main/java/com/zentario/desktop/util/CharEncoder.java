package com.zentario.desktop.util;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Encodes part of a char array without building a String first.
 */
public class CharEncoder {
    private CharEncoder() {
    }

    public static byte[] encode(Charset charset, char[] chars, int off, int len) {
        ByteBuffer bytes = charset.encode(CharBuffer.wrap(chars, off, len));
        return Arrays.copyOfRange(bytes.array(), bytes.position(), bytes.limit());
    }
}

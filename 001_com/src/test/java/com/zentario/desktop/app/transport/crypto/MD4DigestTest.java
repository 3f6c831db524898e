package com.zentario.desktop.app.transport.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class MD4DigestTest {

    private static String md4(String s) {
        MD4Digest md = new MD4Digest();
        byte[] in = s.getBytes(StandardCharsets.US_ASCII);
        // one byte at a time and the rest as a block, so both update paths are used
        if (in.length > 0) {
            md.update(in[0]);
            md.update(in, 1, in.length - 1);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Test
    void rfc1320Vectors() {
        assertEquals("31d6cfe0d16ae931b73c59d7e0c089c0", md4(""));
        assertEquals("a448017aaf21d8525fc10ae87aa6729d", md4("abc"));
        assertEquals("e33b4ddc9c38f2199c3e7b164fcc0536",
                md4("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }
}

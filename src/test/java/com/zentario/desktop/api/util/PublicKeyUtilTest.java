package com.zentario.desktop.api.util;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;

class PublicKeyUtilTest {

    @Test
    void mainParsesKeyAndSerialFormRoundTrips() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PublicKeyUtil.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("X: a84fa275f3aa272f7e4d95dd1d5b663114031812082d4182ad746362facf51ac"), out.toString());

        PublicKey key = PublicKeyUtil.parse("ecdsa-sha2-nistp256 AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBKhPonXzqicvfk2V3R1bZjEUAxgSCC1Bgq"
                + "10Y2L6z1GsDI7qmbhms5mPjZDUVB26is/d9SQ5G0c7HSLKUqadKjc=");
        assertTrue(PublicKeyUtil.compareKeys(key, PublicKeyUtil.deserialize(PublicKeyUtil.serialize(key))));
        assertNull(PublicKeyUtil.parse("ssh-rsa"));
        assertNull(PublicKeyUtil.parse("ssh-rsa AAAA"));
    }
}

package com.zentario.desktop.ipfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The list comes from the test classpath's /sec/blockip.txt. */
class BlockIpListTest {

    @Test
    void mainAndMatchingFollowTheList() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            BlockIpList.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("true", out.toString().trim());
        BlockIpList list = BlockIpList.getInstance();
        assertTrue(list.isBlocked("198.51.100.7"));
        assertFalse(list.isBlocked("198.51.100.8"));
        assertFalse(list.isBlocked("203.0.114.1"));
    }
}

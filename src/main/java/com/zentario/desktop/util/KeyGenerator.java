package com.zentario.desktop.util;

import java.util.UUID;

/**
 * Random unique keys (file uuids, client switch keys).
 */
public class KeyGenerator {
    private KeyGenerator() {
    }

    public static UUID generate() {
        return UUID.randomUUID();
    }
}

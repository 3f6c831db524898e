package com.zentario.desktop.net.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RequestTableTest {

    @Test
    void putKeepsTheTag() {
        RequestTable table = new RequestTable();
        table.put(7, "open", "tag-1", "mode=r");
        assertEquals("tag-1", table.getTag(7));
    }
}

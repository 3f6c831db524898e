package com.zentario.desktop.core.ocr.detect;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ColorRegionDetectorTest {

    @Test
    void mainFindsTheSecondRun() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            ColorRegionDetector.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String text = out.toString().trim();
        assertTrue(text.startsWith("0") && text.endsWith("95" + System.lineSeparator() + "0,30"), text);
    }
}

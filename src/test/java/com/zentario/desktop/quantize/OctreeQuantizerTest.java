package com.zentario.desktop.quantize;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class OctreeQuantizerTest {

    @Test
    void quantizePixelsWithTraceLogging() {
        Logger logger = (Logger) LoggerFactory.getLogger(OctreeQuantizer.class);
        logger.setLevel(Level.TRACE);
        try {
            OctreeQuantizer quantizer = new OctreeQuantizer();
            byte[] pixels = {0, 0, 0, 0, 0, 1, (byte) 255, (byte) 255, (byte) 255};
            assertEquals(2, quantizer.quantizePixels(pixels, 3, 2));
        } finally {
            logger.setLevel(null);
        }
    }
}

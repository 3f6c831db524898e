package com.zentario.desktop.cmdstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StatsMainsTest {

    private static String run(Runnable main) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(old);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void histogramMainSummarizesOneToNine() {
        String out = run(() -> HistogramUtil.main(new String[0]));
        assertTrue(out.contains("计数：9") && out.contains("求和：45.0") && out.contains("标准差：2.5819"), out);
    }

    @Test
    void bytesAreSummarizedUnsigned() {
        HistogramUtil.Histogram stat = HistogramUtil.summarize(new byte[] {(byte) 200, 10}, new HistogramUtil.Histogram());
        assertEquals(10, stat.min);
    }

    @Test
    void trafficTrackerMainTrimsTheOutlier() {
        assertTrue(run(() -> TrafficTracker.main(new String[0])).contains("result : 5.0"));
    }
}

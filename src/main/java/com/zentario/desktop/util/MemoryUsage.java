package com.zentario.desktop.util;

/**
 * Heap still available to the JVM: what is free plus what it may still claim up to its maximum.
 */
public class MemoryUsage {
    private MemoryUsage() {
    }

    public static long freeMemory() {
        Runtime rt = Runtime.getRuntime();
        return rt.maxMemory() - rt.totalMemory() + rt.freeMemory();
    }
}

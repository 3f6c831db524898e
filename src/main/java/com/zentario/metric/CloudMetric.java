package com.zentario.metric;

/**
 * A metric constant; the gateway keys its sample values by name().
 */
public interface CloudMetric {
    String name();
}

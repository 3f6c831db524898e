package com.zentario.metric;

/**
 * An elastic IP metric; getApiName is the name the provider's monitoring API knows it by.
 */
public interface EipMetric extends Metric {
    String getApiName();
}

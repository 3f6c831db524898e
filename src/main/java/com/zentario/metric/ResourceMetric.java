/*
 * Gives a metric's collection interval and default value; Metrics.getMetricInterval reads the
 * interval.
 */
package com.zentario.metric;

public interface ResourceMetric {
    int getInterval();
    double getDefaultValue();
}

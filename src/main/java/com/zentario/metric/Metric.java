package com.zentario.metric;

/**
 * A cloud monitoring metric of one provider and namespace.
 */
public interface Metric extends CloudMetric {
    String getName();

    String getNamespace();

    String getProvider();

    /**
     * The measurement a sample is stored under: provider.namespace.metric, the first part of a line
     * that MetricHelper.toLine writes.
     */
    default String getMeasurement() {
        return getProvider() + "." + getNamespace() + "." + getName();
    }
}

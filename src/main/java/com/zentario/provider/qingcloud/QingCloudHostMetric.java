package com.zentario.provider.qingcloud;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * Instance metrics. All constants share the instance namespace; getName is the metric name the platform reports.
 */
public enum QingCloudHostMetric implements Metric {
    CpuUsage("cpu"),
    MemoryUsage("memory"),
    Network("if"),
    DiskOs("disk-os");

    private final String metricName;

    QingCloudHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "instance";
    }

    @Override
    public String getProvider() {
        return CloudProvider.QINGCLOUD.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

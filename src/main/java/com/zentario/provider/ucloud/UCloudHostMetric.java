package com.zentario.provider.ucloud;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * UHost instance metrics. All constants share the uhost namespace; getName is the metric name the platform reports.
 */
public enum UCloudHostMetric implements Metric {
    CpuUsage("CPUUtilization"),
    MemoryUsage("MemUsage"),
    NetworkIn("NICIn"),
    NetworkOut("NICOut"),
    DiskReadBytes("IORead"),
    DiskWriteBytes("IOWrite"),
    DiskUsage("DiskUsage");

    private final String metricName;

    UCloudHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "uhost";
    }

    @Override
    public String getProvider() {
        return CloudProvider.UCLOUD.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

package com.zentario.provider.zstack;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * VM instance metrics. All constants share the ZStack/VM namespace; getName is the metric name the platform reports.
 */
public enum ZStackCloudHostMetric implements Metric {
    CpuUsage("CPUAverageUsedUtilization"),
    MemoryUsage("MemoryUsedInPercent"),
    NetworkIn("NetworkAllInBytes"),
    NetworkOut("NetworkAllOutBytes"),
    DiskReadBytes("DiskReadBytes"),
    DiskWriteBytes("DiskWriteBytes");

    private final String metricName;

    ZStackCloudHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "ZStack/VM";
    }

    @Override
    public String getProvider() {
        return CloudProvider.ZSTACK.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

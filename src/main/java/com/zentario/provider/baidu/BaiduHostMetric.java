package com.zentario.provider.baidu;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * BCC instance metrics. All constants share the BCE_BCC namespace; getName is the metric name the platform reports.
 */
public enum BaiduHostMetric implements Metric {
    CpuUsage("CPUUsagePercent"),
    MemoryUsage("MemUsedPercent"),
    NetworkIn("vNicInBytes"),
    NetworkOut("vNicOutBytes"),
    DiskReadBytes("VDiskReadBytes"),
    DiskWriteBytes("VDiskWriteBytes");

    private final String metricName;

    BaiduHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "BCE_BCC";
    }

    @Override
    public String getProvider() {
        return CloudProvider.BAIDU.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

package com.zentario.provider.googlecloud;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * Compute Engine instance metrics. All constants share the compute.googleapis.com namespace; getName is the metric name the platform reports.
 */
public enum GoogleCloudHostMetric implements Metric {
    CpuUsage("instance/cpu/utilization"),
    NetworkIn("instance/network/received_bytes_count"),
    NetworkOut("instance/network/sent_bytes_count"),
    DiskReadBytes("instance/disk/read_bytes_count"),
    DiskWriteBytes("instance/disk/write_bytes_count");

    private final String metricName;

    GoogleCloudHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "compute.googleapis.com";
    }

    @Override
    public String getProvider() {
        return CloudProvider.GOOGLECLOUD.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

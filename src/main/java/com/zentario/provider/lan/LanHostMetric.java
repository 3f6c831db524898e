package com.zentario.provider.lan;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * Metrics of hosts on a local network, sampled every minute. All constants share the host namespace; getName is the metric name the platform reports.
 */
public enum LanHostMetric implements Metric {
    CpuUsage("cpu_usage"),
    MemoryUsage("memory_usage"),
    DiskUsage("disk_usage"),
    NetworkIn("net_in"),
    NetworkOut("net_out"),
    Load("load");

    private final String metricName;

    LanHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "host";
    }

    @Override
    public String getProvider() {
        return CloudProvider.PRIVATE.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

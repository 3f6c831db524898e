package com.zentario.provider.huawei;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * ECS instance metrics. All constants share the SYS.ECS namespace; getName is the metric name the platform reports.
 */
public enum HuaweiHostMetric implements Metric {
    CpuUsage("cpu_util"),
    MemoryUsage("mem_util"),
    NetworkIn("network_incoming_bytes_rate_inband"),
    NetworkOut("network_outgoing_bytes_rate_inband"),
    DiskReadBytes("disk_read_bytes_rate"),
    DiskWriteBytes("disk_write_bytes_rate");

    private final String metricName;

    HuaweiHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "SYS.ECS";
    }

    @Override
    public String getProvider() {
        return CloudProvider.HUAWEICLOUD.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

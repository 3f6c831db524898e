package com.zentario.provider.openstack;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * Compute instance metrics. All constants share the compute namespace; getName is the metric name the platform reports.
 */
public enum OpenstackHostMetric implements Metric {
    CpuUsage("cpu_util"),
    MemoryUsage("memory.usage"),
    NetworkIn("network.incoming.bytes.rate"),
    NetworkOut("network.outgoing.bytes.rate"),
    DiskReadBytes("disk.read.bytes.rate"),
    DiskWriteBytes("disk.write.bytes.rate");

    private final String metricName;

    OpenstackHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "compute";
    }

    @Override
    public String getProvider() {
        return CloudProvider.OPENSTACK.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

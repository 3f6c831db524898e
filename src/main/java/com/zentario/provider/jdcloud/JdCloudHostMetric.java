package com.zentario.provider.jdcloud;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * Virtual machine metrics. All constants share the vm namespace; getName is the metric name the platform reports.
 */
public enum JdCloudHostMetric implements Metric {
    CpuUsage("cpu_util"),
    MemoryUsage("memory.usage"),
    NetworkIn("vm.network.bytes.incoming"),
    NetworkOut("vm.network.bytes.outgoing"),
    DiskReadBytes("vm.disk.bytes.read"),
    DiskWriteBytes("vm.disk.bytes.write");

    private final String metricName;

    JdCloudHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "vm";
    }

    @Override
    public String getProvider() {
        return CloudProvider.JDCLOUD.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

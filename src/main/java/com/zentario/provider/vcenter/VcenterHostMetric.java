package com.zentario.provider.vcenter;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * Virtual machine performance counters. All constants share the vm namespace; getName is the metric name the platform reports.
 */
public enum VcenterHostMetric implements Metric {
    CpuUsage("cpu.usage.average"),
    MemoryUsage("mem.usage.average"),
    NetworkIn("net.received.average"),
    NetworkOut("net.transmitted.average"),
    DiskRead("disk.read.average"),
    DiskWrite("disk.write.average");

    private final String metricName;

    VcenterHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "vm";
    }

    @Override
    public String getProvider() {
        return CloudProvider.VCENTER.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

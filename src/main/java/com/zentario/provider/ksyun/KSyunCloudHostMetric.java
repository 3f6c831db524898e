package com.zentario.provider.ksyun;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * KEC instance metrics. All constants share the KEC namespace; getName is the metric name the platform reports.
 */
public enum KSyunCloudHostMetric implements Metric {
    CpuUsage("cpu.utilizition.total"),
    MemoryUsage("memory.utilizition.total"),
    NetworkIn("net.if.in"),
    NetworkOut("net.if.out"),
    DiskReadBytes("disk.read.bytes"),
    DiskWriteBytes("disk.write.bytes");

    private final String metricName;

    KSyunCloudHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "KEC";
    }

    @Override
    public String getProvider() {
        return CloudProvider.KSYUN.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

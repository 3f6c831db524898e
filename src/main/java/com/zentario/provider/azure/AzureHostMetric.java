package com.zentario.provider.azure;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * Virtual machine metrics. All constants share the Microsoft.Compute/virtualMachines namespace; getName is the metric name the platform reports.
 */
public enum AzureHostMetric implements Metric {
    CpuUsage("Percentage CPU"),
    NetworkIn("Network In"),
    NetworkOut("Network Out"),
    DiskReadBytes("Disk Read Bytes"),
    DiskWriteBytes("Disk Write Bytes");

    private final String metricName;

    AzureHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "Microsoft.Compute/virtualMachines";
    }

    @Override
    public String getProvider() {
        return CloudProvider.AZURE.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

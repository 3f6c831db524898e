package com.zentario.provider.qcloud;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * CVM instance metrics. All constants share the QCE/CVM namespace; getName is the metric name the platform reports.
 */
public enum QCloudHostMetric implements Metric {
    CpuUsage("CPUUsage"),
    MemoryUsage("MemUsage"),
    LanIntraffic("LanIntraffic"),
    LanOuttraffic("LanOuttraffic"),
    WanIntraffic("WanIntraffic"),
    WanOuttraffic("WanOuttraffic"),
    TcpCurrEstab("TcpCurrEstab");

    private final String metricName;

    QCloudHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "QCE/CVM";
    }

    @Override
    public String getProvider() {
        return CloudProvider.QCLOUD.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

/*
 * Lists host metrics under a single namespace. Some constants carry an explicit metric name and
 * the rest are named by the constant itself; getName resolves which one applies.
 */
package com.zentario.provider.aliyun;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

public enum AliyunHostMetric implements Metric {
    CPUUtilization,
    InternetInRate, InternetOutRate, IntranetInRate, IntranetOutRate, InternetOutRate_Percent,
    DiskReadBPS, DiskWriteBPS, DiskReadIOPS, DiskWriteIOPS,
    VPC_PublicIP_InternetInRate, VPC_PublicIP_InternetOutRate, VPC_PublicIP_InternetOutRate_Percent,
    InternetOutTraffic("InternetOut"), InternetInTraffic("InternetIn"),
    IntranetOutTraffic("IntranetOut"), IntranetInTraffic("IntranetIn"),
    CpuLoadAvg("vm.LoadAverage"),
    DiskWriteTraffic("vm.DiskIOWrite"), DiskReadTraffic("vm.DiskIORead"),
    TCPCount("vm.TcpCount"),
    DiskUsage("vm.DiskUtilization"), MemoryUsage("vm.MemoryUtilization"), ProcessCount("vm.ProcessCount"),


    /**
     * These lowercase constants use the no-argument constructor, so their reported name is exactly
     * the constant name, such as load_1m.
     */
    cpu_idle, cpu_system, cpu_user, cpu_wait, cpu_other, cpu_total,
    memory_totalspace, memory_usedspace,
    memory_actualusedspace, memory_freespace, memory_freeutilization,
    memory_usedutilization, load_1m, load_5m, load_15m,
    diskusage_used, diskusage_utilization, diskusage_free, diskusage_total,
    disk_readbytes, disk_writebytes, disk_readiops, disk_writeiops,
    fs_inodeutilization, networkin_rate, networkout_rate, networkin_packages,
    networkout_packages, networkin_errorpackages, networkout_errorpackages,
    net_tcpconnection
    ;
    /**
     * Null for constants built without an argument.
     */
    private String metricName;

    AliyunHostMetric(String metricName) {
        this.metricName = metricName;
    }

    AliyunHostMetric() {
    }

    @Override
    public String getNamespace() {
        return "acs_ecs_dashboard";
    }

    @Override
    public String getProvider() {
        return CloudProvider.ALIYUN.getShortName();
    }

    @Override
    public String getName() {
        // A set metricName wins, so CpuLoadAvg reports "vm.LoadAverage" and InternetOutTraffic
        // reports "InternetOut"; otherwise the constant name is used, so CPUUtilization reports
        // itself.
        if (metricName != null)
            return metricName;
        return name();
    }
}

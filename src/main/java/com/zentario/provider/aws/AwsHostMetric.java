package com.zentario.provider.aws;

import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

/**
 * EC2 instance metrics; AWS and AWS_CN both report them as aws. All constants share the AWS/EC2 namespace; getName is the metric name the platform reports.
 */
public enum AwsHostMetric implements Metric {
    CPUUtilization("CPUUtilization"),
    NetworkIn("NetworkIn"),
    NetworkOut("NetworkOut"),
    DiskReadBytes("DiskReadBytes"),
    DiskWriteBytes("DiskWriteBytes");

    private final String metricName;

    AwsHostMetric(String metricName) {
        this.metricName = metricName;
    }

    @Override
    public String getNamespace() {
        return "AWS/EC2";
    }

    @Override
    public String getProvider() {
        return CloudProvider.AWS.getShortName();
    }

    @Override
    public String getName() {
        return metricName;
    }
}

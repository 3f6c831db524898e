package com.zentario.metric;

public interface CdnMetric extends Metric, ResourceMetric {
    int getDelay();

    boolean isBuildMonItem();

    CdnMetric[] enums();
}

package com.zentario.provider.qcloud;

import com.zentario.metric.CdnMetric;
import com.zentario.provider.CloudProvider;

/**
 * CDN domain metrics in the QCE/CDN namespace: interval 5, delay 35 and default 0 unless a constant
 * passes another default.
 */
public enum QCloudCdnMetric implements CdnMetric {
    CdnBps,
    CdnFlow,
    CdnQps,
    CdnHitRate(Double.NaN);

    private double defaultValue = 0;

    QCloudCdnMetric() {
    }

    QCloudCdnMetric(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public int getInterval() {
        return 5;
    }

    @Override
    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public int getDelay() {
        return 35;
    }

    @Override
    public boolean isBuildMonItem() {
        return true;
    }

    @Override
    public CdnMetric[] enums() {
        return values();
    }

    @Override
    public String getNamespace() {
        return "QCE/CDN";
    }

    @Override
    public String getProvider() {
        return CloudProvider.QCLOUD.getShortName();
    }

    @Override
    public String getName() {
        return name();
    }
}

package com.zentario.provider.huawei;

import com.zentario.metric.CdnMetric;
import com.zentario.provider.CloudProvider;

/**
 * CDN domain metrics in the SYS.CDN namespace: interval 5, delay 35 and default 0 unless a constant
 * passes another default.
 */
public enum HuaweiCdnMetric implements CdnMetric {
    CdnBps,
    CdnFlow,
    CdnQps,
    CdnHitRate(Double.NaN);

    private double defaultValue = 0;

    HuaweiCdnMetric() {
    }

    HuaweiCdnMetric(double defaultValue) {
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
        return "SYS.CDN";
    }

    @Override
    public String getProvider() {
        return CloudProvider.HUAWEICLOUD.getShortName();
    }

    @Override
    public String getName() {
        return name();
    }
}

package com.zentario.provider.ucloud;

import com.zentario.metric.EipMetric;
import com.zentario.provider.CloudProvider;

/**
 * Elastic IP metrics in the eip namespace. getName is the constant name, getApiName the platform's.
 */
public enum UCloudEipMetric implements EipMetric {
    EipOutRate("NetworkOut"),
    EipInRate("NetworkIn"),
    EipOutUsage("NetworkOutUsage");

    private final String apiName;

    UCloudEipMetric(String apiName) {
        this.apiName = apiName;
    }

    @Override
    public String getNamespace() {
        return "eip";
    }

    @Override
    public String getApiName() {
        return apiName;
    }

    @Override
    public String getProvider() {
        return CloudProvider.UCLOUD.getShortName();
    }

    @Override
    public String getName() {
        return name();
    }
}

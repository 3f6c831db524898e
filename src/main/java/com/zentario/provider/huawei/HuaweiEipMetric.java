package com.zentario.provider.huawei;

import com.zentario.metric.EipMetric;
import com.zentario.provider.CloudProvider;

/**
 * Elastic IP metrics in the SYS.VPC namespace. getName is the constant name, getApiName the platform's.
 */
public enum HuaweiEipMetric implements EipMetric {
    EipOutRate("upstream_bandwidth"),
    EipInRate("downstream_bandwidth"),
    EipOutTraffic("up_stream"),
    EipInTraffic("down_stream");

    private final String apiName;

    HuaweiEipMetric(String apiName) {
        this.apiName = apiName;
    }

    @Override
    public String getNamespace() {
        return "SYS.VPC";
    }

    @Override
    public String getApiName() {
        return apiName;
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

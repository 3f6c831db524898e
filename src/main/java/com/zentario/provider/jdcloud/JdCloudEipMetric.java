package com.zentario.provider.jdcloud;

import com.zentario.metric.EipMetric;
import com.zentario.provider.CloudProvider;

/**
 * Elastic IP metrics in the ip namespace. getName is the constant name, getApiName the platform's.
 */
public enum JdCloudEipMetric implements EipMetric {
    EipOutRate("ip.bw.out"),
    EipInRate("ip.bw.in"),
    EipPkgOutRate("ip.packets.out"),
    EipPkgInRate("ip.packets.in");

    private final String apiName;

    JdCloudEipMetric(String apiName) {
        this.apiName = apiName;
    }

    @Override
    public String getNamespace() {
        return "ip";
    }

    @Override
    public String getApiName() {
        return apiName;
    }

    @Override
    public String getProvider() {
        return CloudProvider.JDCLOUD.getShortName();
    }

    @Override
    public String getName() {
        return name();
    }
}

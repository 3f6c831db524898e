/*
 * Lists EIP traffic and rate metrics under one namespace, each carrying its API metric name
 * separately from its constant name.
 */
package com.zentario.provider.aliyun;

import com.zentario.metric.EipMetric;
import com.zentario.metric.Metric;
import com.zentario.provider.CloudProvider;

public enum AliyunEipMetric implements Metric, EipMetric {
    EipOutTraffic("net.tx"),
    EipInTraffic("net.rx"),
    EipOutRate("net_tx.rate"),
    EipInRate("net_rx.rate"),
    EipPkgOutRate("net_txPkgs.rate"),
    EipPkgInRate("net_rxPkgs.rate"),
    EipRateLimitDropSpeed("out_ratelimit_drop_speed"),
    ;
    private String apiName;

    AliyunEipMetric(String apiName) {
        this.apiName = apiName;
    }

    @Override
    public String getNamespace() {
        return "acs_vpc_eip";
    }

    @Override
    public String getApiName() {
        return apiName;
    }

    @Override
    public String getProvider() {
        return CloudProvider.ALIYUN.getShortName();
    }

    /**
     * Returns the constant name, such as EipOutTraffic, while getApiName returns the mapped name,
     * here "net.tx".
     */
    @Override
    public String getName() {
        return name();
    }
}

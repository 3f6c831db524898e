/*
 * Lists the CDN metrics, each with a sampling interval, default value, delay, a flag for building
 * a monitoring item, and a metric to query in its place. Constants override only what differs from
 * the field defaults, and Java picks the constructor by argument type.
 */
package com.zentario.provider.aliyun;

import com.zentario.metric.CdnMetric;
import com.zentario.provider.CloudProvider;

public enum AliyunCdnMetric implements CdnMetric {
    CdnBps, CdnQps, CdnFlow,
    CdnSrcBps, CdnSrcFlow,
    /**
     * The hit rates default to NaN rather than 0 through the double constructor.
     */
    CdnHitRate(Double.NaN), CdnReqHitRate(Double.NaN),
    /**
     * CdnUv goes through the two-int constructor, giving interval 60 and delay 240 instead of 5
     * and 35.
     */
    CdnHttpCode2xx, CdnHttpCode3xx, CdnHttpCode4xx, CdnHttpCode5xx, CdnUv(60, 240), CdnCC,
    CdnIpReqCount(false), CdnIpReqFlow(false);

    private int interval = 5;
    private double defaultValue = 0;
    private int delay = 35;
    private boolean buildMonItem = true;
    /**
     * Defaults to the constant itself, so getQueryMetric returns the same constant unless it was
     * built through the constructor that takes another one.
     */
    private AliyunCdnMetric queryMetric = this;

    AliyunCdnMetric() {

    }

    AliyunCdnMetric(AliyunCdnMetric queryMetric) {
        this.queryMetric = queryMetric;
    }

    AliyunCdnMetric(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    AliyunCdnMetric(int interval) {
        this.interval = interval;
    }

    AliyunCdnMetric(int interval, int delay) {
        this.interval = interval;
        this.delay = delay;
    }

    AliyunCdnMetric(boolean buildMonItem) {
        this.buildMonItem = buildMonItem;
    }

    public static AliyunCdnMetric fromName(String metric) {
        for (AliyunCdnMetric m : values())
            if (m.name().equals(metric))
                return m;
        return null;
    }

    @Override
    public int getInterval() {
        return interval;
    }

    @Override
    public double getDefaultValue() {
        return defaultValue;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public boolean isBuildMonItem() {
        return buildMonItem;
    }

    public AliyunCdnMetric getQueryMetric() {
        return queryMetric;
    }

    @Override
    public CdnMetric[] enums() {
        return values();
    }

    @Override
    public String getNamespace() {
        return "domain";
    }

    @Override
    public String getProvider() {
        return CloudProvider.ALIYUN.getShortName();
    }

    @Override
    public String getName() {
        return name();
    }
}

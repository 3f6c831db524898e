/*
 * Keeps a static registry of metric definitions that is filled once when the class loads. Host and
 * CDN metrics are indexed by provider, EIP metrics by provider in a separate map, and every added
 * metric by measurement name. The add helpers append enum values to these lists and maps, and the
 * lookups only read them, returning unmodifiable or empty lists. getMetricInterval reads the
 * measurement map to choose a collection interval.
 */
package com.zentario.metric;

import com.zentario.provider.aliyun.AliyunCdnMetric;
import com.zentario.provider.aliyun.AliyunEipMetric;
import com.zentario.provider.aliyun.AliyunHostMetric;
import com.zentario.provider.aws.AwsHostMetric;
import com.zentario.provider.azure.AzureHostMetric;
import com.zentario.provider.baidu.BaiduHostMetric;
import com.zentario.provider.googlecloud.GoogleCloudHostMetric;
import com.zentario.provider.huawei.HuaweiCdnMetric;
import com.zentario.provider.huawei.HuaweiEipMetric;
import com.zentario.provider.huawei.HuaweiHostMetric;
import com.zentario.provider.jdcloud.JdCloudEipMetric;
import com.zentario.provider.jdcloud.JdCloudHostMetric;
import com.zentario.provider.ksyun.KSyunCloudHostMetric;
import com.zentario.provider.lan.LanHostMetric;
import com.zentario.provider.openstack.OpenstackHostMetric;
import com.zentario.provider.qcloud.QCloudCdnMetric;
import com.zentario.provider.qcloud.QCloudHostMetric;
import com.zentario.provider.qingcloud.QingCloudHostMetric;
import com.zentario.provider.ucloud.UCloudEipMetric;
import com.zentario.provider.ucloud.UCloudHostMetric;
import com.zentario.provider.vcenter.VcenterHostMetric;
import com.zentario.provider.zstack.ZStackCloudHostMetric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Metrics {

    /**
     * No instances; all state and lookups are static.
     */
    private Metrics() {

    }

    /**
     * Provider name to the metrics passed to add, in registration order.
     */
    private static Map<String, List<Metric>> providerMetricMapping = new HashMap<>();
    /**
     * Measurement name to metric across all three registration helpers; a later put with the same
     * measurement replaces the earlier entry.
     */
    private static Map<String, Metric> measurementMetricMap = new HashMap<>();
    /**
     * Provider name to the EIP metrics passed to addEip.
     */
    private static Map<String, List<EipMetric>> eipProviderMetricMapping = new HashMap<>();

    static {
        // Registration order decides which metric wins when two share a measurement. CDN metrics
        // are also passed to addMeasurementMetricMap below, which puts the same entries again. OSS
        // metrics appear only in the measurement map, so getMetrics never lists them.
        add(AliyunHostMetric.values());
        add(AwsHostMetric.values());
        add(AzureHostMetric.values());
        add(BaiduHostMetric.values());
        add(HuaweiHostMetric.values());
        add(JdCloudHostMetric.values());
        add(KSyunCloudHostMetric.values());
        add(LanHostMetric.values());
        add(QCloudHostMetric.values());
        add(QingCloudHostMetric.values());
        add(UCloudHostMetric.values());
        add(AliyunCdnMetric.values());
        add(QCloudCdnMetric.values());
        add(HuaweiCdnMetric.values());
        add(VcenterHostMetric.values());
        add(OpenstackHostMetric.values());
        add(GoogleCloudHostMetric.values());
        add(ZStackCloudHostMetric.values());
        addEip(AliyunEipMetric.values());
        addEip(HuaweiEipMetric.values());
        addEip(JdCloudEipMetric.values());
        addEip(UCloudEipMetric.values());
        addMeasurementMetricMap(AliyunCdnMetric.values());
        addMeasurementMetricMap(QCloudCdnMetric.values());
        addMeasurementMetricMap(HuaweiCdnMetric.values());
        addMeasurementMetricMap(OssMetric.values());
    }

    /**
     * Fills only the measurement map and leaves the provider lists untouched.
     */
    private static void addMeasurementMetricMap(Metric[] metrics) {
        for(Metric metric: metrics){
            measurementMetricMap.put(metric.getMeasurement(),metric);
        }
    }

    /**
     * Adds each metric to the measurement map and to its provider's list, creating that list the
     * first time the provider appears.
     */
    private static void add(Metric[] metrics) {
        for (Metric metric : metrics) {
            measurementMetricMap.put(metric.getMeasurement(), metric);
            List<Metric> metricMapping = providerMetricMapping.get(metric.getProvider());
            if (metricMapping == null) {
                metricMapping = new ArrayList<>();
                providerMetricMapping.put(metric.getProvider(), metricMapping);
            }
            metricMapping.add(metric);
        }
    }

    /**
     * Same as add for EIP metrics; they also go into the Metric-typed measurement map, so
     * fromMeasurement finds them.
     */
    private static void addEip(EipMetric[] metrics) {
        for (EipMetric metric : metrics) {
            measurementMetricMap.put(metric.getMeasurement(), metric);
            List<EipMetric> metricMapping = eipProviderMetricMapping.get(metric.getProvider());
            if (metricMapping == null) {
                metricMapping = new ArrayList<>();
                eipProviderMetricMapping.put(metric.getProvider(), metricMapping);
            }
            metricMapping.add(metric);
        }
    }

    /**
     * Returns a read-only view of the provider's metrics, or an empty list for a provider with
     * none registered.
     */
    public static List<Metric> getMetrics(String provider) {
        List<Metric> list = providerMetricMapping.get(provider);
        if (list != null) {
            return Collections.unmodifiableList(list);
        }
        return Collections.emptyList();
    }

    public static List<EipMetric> getEipMetrics(String provider) {
        List<EipMetric> list = eipProviderMetricMapping.get(provider);
        if (list != null) {
            return Collections.unmodifiableList(list);
        }
        return Collections.emptyList();
    }

    /**
     * Trims the name before lookup; null and unknown names give null.
     */
    public static Metric fromMeasurement(String measurement) {
        if (measurement != null) {
            return measurementMetricMap.get(measurement.trim());
        }
        return null;
    }

    /**
     * A metric implementing ResourceMetric supplies its own interval, and that check comes first.
     * LanHostMetric values get 1. Anything else, including unknown measurements, gets 5.
     */
    public static int getMetricInterval(String measurement) {
        Metric metric = fromMeasurement(measurement);
        if ((metric instanceof ResourceMetric)) {
            return ((ResourceMetric) metric).getInterval();
        } else if(metric instanceof LanHostMetric) {
            return 1;
        }
        return 5;
    }
}

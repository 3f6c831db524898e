/*
 * Maps a provider constant to the full set of host metric constants defined for it, returned as a
 * collection of Metric. It is a chain of equality checks, so the first matching branch decides,
 * and every provider without a branch falls through to an empty list.
 */
package com.zentario.provider;

import com.zentario.metric.Metric;
import com.zentario.provider.aliyun.AliyunHostMetric;
import com.zentario.provider.aws.AwsHostMetric;
import com.zentario.provider.azure.AzureHostMetric;
import com.zentario.provider.baidu.BaiduHostMetric;
import com.zentario.provider.huawei.HuaweiHostMetric;
import com.zentario.provider.jdcloud.JdCloudHostMetric;
import com.zentario.provider.ksyun.KSyunCloudHostMetric;
import com.zentario.provider.qcloud.QCloudHostMetric;
import com.zentario.provider.qingcloud.QingCloudHostMetric;
import com.zentario.provider.ucloud.UCloudHostMetric;
import com.zentario.provider.zstack.ZStackCloudHostMetric;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class CloudProviderMetricFactory {
    /**
     * provider must not be null, since the first check calls equals on it. Each Arrays.asList
     * result is a fixed-size list over a fresh values() array, and the empty fallback is
     * immutable, so callers should copy before adding.
     */
    public static Collection<Metric> getProviderMetrics(CloudProvider provider) {
        if (provider.equals(CloudProvider.ALIYUN))
            return Arrays.asList(AliyunHostMetric.values());
        if (provider.equals(CloudProvider.QCLOUD))
            return Arrays.asList(QCloudHostMetric.values());
        // AWS_CN and AWS both return AwsHostMetric, so the two share one metric set.
        if (provider.equals(CloudProvider.AWS_CN))
            return Arrays.asList(AwsHostMetric.values());
        if (provider.equals(CloudProvider.AWS))
            return Arrays.asList(AwsHostMetric.values());
        if (provider.equals(CloudProvider.UCLOUD))
            return Arrays.asList(UCloudHostMetric.values());
        if (provider.equals(CloudProvider.BAIDU))
            return Arrays.asList(BaiduHostMetric.values());
        if (provider.equals(CloudProvider.AZURE))
            return Arrays.asList(AzureHostMetric.values());
        if (provider.equals(CloudProvider.QINGCLOUD))
            return Arrays.asList(QingCloudHostMetric.values());
        if (provider.equals(CloudProvider.HUAWEICLOUD))
            return Arrays.asList(HuaweiHostMetric.values());
        if (provider.equals(CloudProvider.JDCLOUD))
            return Arrays.asList(JdCloudHostMetric.values());
        if (provider.equals(CloudProvider.KSYUN))
            return Arrays.asList(KSyunCloudHostMetric.values());
        if (provider.equals(CloudProvider.ZSTACK))
            return Arrays.asList(ZStackCloudHostMetric.values());
        // Providers such as PRIVATE, MINIO or GOOGLECLOUD reach here.
        return Collections.emptyList();
    }
}

/*
 * Helpers over CloudRegion that look up a region from a provider short name and region id, list
 * all regions of a provider, and pick the target nearest to a given region. Lookups go through
 * CloudProvider.fromShortName and the per-provider region enums, so unknown names give null rather
 * than an exception.
 */
package com.zentario.provider;

import com.zentario.provider.aliyun.AliyunRegion;
import com.zentario.provider.aws.AwsRegion;
import com.zentario.provider.azure.AzureRegion;
import com.zentario.provider.baidu.BaiduRegion;
import com.zentario.provider.googlecloud.GoogleCloudRegion;
import com.zentario.provider.huawei.HuaweiCloudRegion;
import com.zentario.provider.jdcloud.JdCloudRegion;
import com.zentario.provider.ksyun.KSyunRegion;
import com.zentario.provider.qcloud.QCloudRegion;
import com.zentario.provider.qingcloud.QingCloudRegion;
import com.zentario.provider.ucloud.UCloudRegion;

import java.util.Collection;

public class Regions {
    /**
     * Returns current at once if the same instance is among targets. Otherwise it keeps the first
     * target with the strictly smallest distance, so ties go to the earlier one, and an empty
     * collection returns null.
     */
    public static CloudRegion nearest(CloudRegion current, Collection<CloudRegion> targets) {
        CloudRegion neast = null;
        double d = Double.MAX_VALUE;
        for (CloudRegion region : targets) {
            if (current == region)
                return current;
            double distance = distance(current, region);
            if (Double.compare(distance, d) < 0) {
                neast = region;
                d = distance;
            }
        }
        return neast;
    }

    /**
     * 使用勾股定理计算两点之间的距离
     * a² = b² + c²  也就是斜边a等于直角边b的平方加上直角边c的平方再开方
     */
    public static double distance(CloudRegion r1, CloudRegion r2) {
        // Plain Euclidean distance over the latitude and longitude differences in degrees, not a
        // great-circle distance; for example, a latitude difference of 3 and a longitude
        // difference of 4 give 5.
        return Math.sqrt(
                Math.pow(r1.getPosition().getLatitude() - r2.getPosition().getLatitude(), 2) +
                        Math.pow(r1.getPosition().getLongitude() - r2.getPosition().getLongitude(), 2)
        );
    }

    public static CloudRegion get(String cloudProvider, String region){
        CloudProvider provider = CloudProvider.fromShortName(cloudProvider);
        if(provider == null)
            return null;
        // Only ALIYUN, both AWS constants and QCLOUD resolve here; any other known provider
        // returns null even when listRegions has regions for it.
        switch (provider){
            case ALIYUN:
                return AliyunRegion.fromRegionId(region);
            case AWS_CN:
            case AWS:
                return AwsRegion.fromRegionId(region);
            case QCLOUD:
                return QCloudRegion.fromRegionId(region);
        }
        return null;
    }

    public static CloudRegion[] listRegions(CloudProvider provider) {
        if (provider != null)
            switch (provider) {
                case ALIYUN:
                    return AliyunRegion.values();
                case AWS:
                case AWS_CN:
                    return AwsRegion.values();
                case QCLOUD:
                    return QCloudRegion.values();
                case UCLOUD:
                    return UCloudRegion.values();
                case QINGCLOUD:
                    return QingCloudRegion.values();
                case AZURE:
                    return AzureRegion.values();
                case BAIDU:
                    return BaiduRegion.values();
                case HUAWEICLOUD:
                    return HuaweiCloudRegion.values();
                case JDCLOUD:
                    return JdCloudRegion.values();
                case GOOGLECLOUD:
                    return GoogleCloudRegion.values();
                case KSYUN:
                    return KSyunRegion.values();
            }
        // Null or unmapped providers get an empty array, so callers can iterate without a null
        // check.
        return new CloudRegion[0];
    }
}

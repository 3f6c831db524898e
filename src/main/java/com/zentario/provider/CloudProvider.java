/*
 * Enumerates the supported providers, each with a short name used as its identifier, a display
 * description and a flag for bucket management. fromShortName maps text back to a constant, and
 * the short name is what other code compares against.
 */
package com.zentario.provider;

public enum CloudProvider {
    ALIYUN("aliyun", "阿里云", true),
    UCLOUD("ucloud", "UCloud"),
    QINGCLOUD("qingcloud", "青云"),
    QCLOUD("qcloud", "腾讯云"),
    AZURE("azure", "微软Azure"),
    AWS_CN("aws_cn", "亚马逊AWS中国"),
    AWS("aws", "亚马逊AWS"),
    BAIDU("baidu", "百度云"),
    PRIVATE("private", "局域网"),
    MINIO("minio", "Minio"),
    HUAWEICLOUD("huaweicloud", "华为云"),
    OPENSTACK("openstack", "OpenStack"),
    JDCLOUD("jdcloud", "京东云"),
    GOOGLECLOUD("googlecloud","GoogleCloudPlatform"),
    VCENTER("vcenter","Vcenter"),
    VMWARE("vmware", "VMWare"),
    ZSTACK("zstack", "ZStack"),
    KSYUN("ksyun", "金山云"),
    STANDARDS3("standardS3", "标准S3存储服务"),
    THIRDPARTY("thirdparty","第三方监控平台");

    private String shortName;
    private String desc;
    /**
     * Only ALIYUN passes true; every other constant goes through the two-argument constructor,
     * which passes false.
     */
    private boolean supportBucketMgr = false;

    CloudProvider(String shortName, String desc) {
        this(shortName, desc, false);
    }

    CloudProvider(String shortName, String desc, boolean supportBucketMgr) {
        this.shortName = shortName;
        this.desc = desc;
        this.supportBucketMgr = supportBucketMgr;
    }

    public static CloudProvider fromShortName(String shortName) {
        // Null or whitespace-only input returns null; other input is matched untrimmed but
        // case-insensitively, so "STANDARDS3" finds STANDARDS3 while " aws" finds nothing.
        if (null == shortName || "".equals(shortName.trim())) return null;

        for (CloudProvider value : values()) {
            if (value.shortName.equalsIgnoreCase(shortName)) {
                return value;
            }
        }

        return null;
    }

    public String getShortName() {
        return shortName;
    }

    public String getDesc() {
        return desc;
    }

    public String getId() {
        return this.shortName;
    }

    public boolean supportBucketMgr() {
        return supportBucketMgr;
    }
}

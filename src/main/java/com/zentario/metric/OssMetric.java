/*
 * Lists the Aliyun OSS metrics, each mapping a constant to the metric name used by the monitoring
 * API, plus a collection interval, a flag for API support and a default value. All constants share
 * namespace acs_oss and the Aliyun provider short name. Metrics registers them by measurement, so
 * getMetricInterval returns their interval.
 */
package com.zentario.metric;

import com.zentario.provider.CloudProvider;

public enum OssMetric implements ResourceMetric,Metric {
    OssInternetSend("InternetSend"), //公网出流量
    OssCdnSend("CdnSend"), //CDN回源流量
    OssSyncSend("SyncSend"), //跨区域复制流量
    OssIntranetSend("IntranetSend"), //内网出流流量
    OssPutRequest("MeteringPutRequest",60), //上传空间请求次数（PUT请求）
    OssGetRequest("MeteringGetRequest",60), //获取空间请求次数（GET请求）
    OssValidRequestCount("ValidRequestCount"), //有效请求次数
    OssStorageSize("MeteringStorageUtilization",60), //总存储量

    Http2xxCount("SuccessCount"),//成功请求次数（2XX）
    Http3xxCount("RedirectCount"),//重定向请求次数（3XX）
    Http5xxCount("ServerErrorCount"),//服务器错误请求次数（5XX）
    Http499Count("NetworkErrorCount"),//网络错误请求次数（499）
    Http403Count("AuthorizationErrorCount"),//授权错误请求次数
    Http404Count("ResourceNotFoundErrorCount"),//不存在资源请求次数
    Http408Count("ClientTimeoutErrorCount"),//客户端超时请求次数
    HttpOther4xxCount("ClientOtherErrorCount"),//其余4XX请求次数
    OssReqCount("OssReqCount",false),//请求QPS
    OssValidRequestRate("OssValidRequestRate",false),
    OssIpReqCount("OssIpReqCount",false),//IP访问排名
    OssIpTraffic("OssIpTraffic",false),

    Http4xxCount("ClientErrorCount",false),//客户端错误请求次数（4XX）
    OssMaxIncrease("OssMaxIncrease",false);//存储量突增

    /**
     * Metric text returned by getName, which differs from the constant's own name.
     */
    private String metric;
    /**
     * Stays 1 unless the constructor taking an int is used, which sets 60 for the request counts
     * and storage size.
     */
    private int interval = 1;
    /**
     * False only for constants built with the boolean constructor.
     */
    private boolean supportMonitorApi = true;
    /**
     * Never changed, so every constant reports 0.0.
     */
    private double defaultValue = 0.0;

    OssMetric(String metric) {
        this.metric = metric;
    }

    OssMetric(String metric, int interval) {
        this.metric = metric;
        this.interval = interval;
    }

    OssMetric(String metric, boolean supportMonitorApi) {
        this.metric = metric;
        this.supportMonitorApi = supportMonitorApi;
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Interval times 60, e.g. 1 gives 60 and 60 gives 3600.
     */
    public int getPeriod() {
        return getInterval() * 60;
    }

    /**
     * Matches the constant name exactly, not the metric text: OssGetRequest is found,
     * MeteringGetRequest is not. Returns null when nothing matches.
     */
    public static OssMetric fromName(String metric) {
        for (OssMetric m : values()) {
            if (m.name().equals(metric)) {
                return m;
            }
        }
        return null;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public boolean isSupportMonitorApi() {
        return supportMonitorApi;
    }

    @Override
    public String getNamespace() {
        return "acs_oss";
    }

    @Override
    public String getProvider() {
        return CloudProvider.ALIYUN.getShortName();
    }

    @Override
    public String getName() {
        return metric;
    }
}

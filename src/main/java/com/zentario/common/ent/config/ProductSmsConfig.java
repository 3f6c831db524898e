/*
 * Plain holder for SMS settings: an on/off flag, a service endpoint, two integer counters and one
 * sub-config per supported provider, with no logic beyond getters and setters.
 */
package com.zentario.common.ent.config;

/**
 * 功能：短信配置
 */
public class ProductSmsConfig {
    /**
     * Defaults to a fixed built-in provider name until set; nothing here checks it against the
     * sub-configs.
     */
    private String provider = "zentario";
    /**
     * False by default, so SMS stays off until a setter or loader turns it on.
     */
    private boolean enabled;
    /**
     * 短信服务地址
     */
    private String endpoint;
    /**
     * Both int fields default to 0 and take any value, negatives included, since their setters do
     * no checks.
     */
    private int sendSum;
    private int sendSunEn;
    /**
     * 短信主体配置
     */
    private SendCloudSmsConfig sendCloudConfig;
    /**
     * Each provider sub-config stays null until set, and more than one can be filled at once; this
     * class does not choose between them.
     */
    private TencentCloudSmsConfig tencentCloudSmsConfig;
    private AliCloudSmsConfig aliCloudSmsConfig;

    public int  getSendSunEn() {
        return sendSunEn;
    }

    public void setSendSunEn(int sendSunEn) {
        this.sendSunEn = sendSunEn;
    }

    public int getSendSum() {
        return sendSum;
    }

    public void setSendSum(int sendSum) {
        this.sendSum = sendSum;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public SendCloudSmsConfig getSendCloudConfig() {
        return sendCloudConfig;
    }

    public void setSendCloudConfig(SendCloudSmsConfig sendCloudConfig) {
        this.sendCloudConfig = sendCloudConfig;
    }

    public TencentCloudSmsConfig getTencentCloudSmsConfig() {
        return tencentCloudSmsConfig;
    }

    public void setTencentCloudSmsConfig(TencentCloudSmsConfig tencentCloudSmsConfig) {
        this.tencentCloudSmsConfig = tencentCloudSmsConfig;
    }

    public AliCloudSmsConfig getAliCloudSmsConfig() {
        return aliCloudSmsConfig;
    }

    public void setAliCloudSmsConfig(AliCloudSmsConfig aliCloudSmsConfig) {
        this.aliCloudSmsConfig = aliCloudSmsConfig;
    }
}

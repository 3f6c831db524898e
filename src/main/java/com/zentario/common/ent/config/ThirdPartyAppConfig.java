/*
 * Holds the credentials for one third-party app integration, selected by the type string, and
 * decides whether that integration is usable. Each enabled check first requires type to equal its
 * own constant and then requires a fixed set of fields to be non-empty, so at most one integration
 * can report enabled at a time. isSetup and isQRCodeEnabled combine these checks. The WORK_WEIXIN
 * and DINGTALK QR-code checks each demand a superset of their plain check's fields, so a QR-ready
 * config of those types is also plain-enabled.
 */
package com.zentario.common.ent.config;

import com.zentario.common.util.StringUtil;

/**
 * 功能：第三方应用配置，微信、企业微信、钉钉
 */
public class ThirdPartyAppConfig {

    /**
     * Values that type must equal exactly, case included, for the matching check to pass.
     */
    public static final String WEIXIN = "weixin";
    /**
     *  企业微信
     */
    public static final String WORK_WEIXIN = "work_weixin";
    /**
     * 钉钉
     */
    public static final String DINGTALK = "dingtalk";

    /**
     * 类型，WEIXIN、WORK_WEIXIN、DINGTALK
     */
    private String type;

    /**
     * All six weixin fields, weixinDomain and weixinRedirectUri included, must be non-empty for
     * isWeixinEnabled to return true.
     */
    private String weixinAppId;
    private String weixinSecret;
    /**
     * 微信token
     */
    private String weixinToken;
    /**
     * 微信消息体加解密key
     */
    private String weixinAesKey;
    private String weixinRedirectUri;
    private String weixinDomain;
    /**
     * @deprecated 使用{@link #getWeixinDomain()}
     */
    @Deprecated
    private String weixinMobileDomain;

    /**
     * 企业微信
     */
    private String workWeixinCropId;
    /**
     * 企业微信agentId
     */
    private String workWeixinAgentId;
    /**
     * The secret is needed by both WORK_WEIXIN checks, but the redirect URI only by
     * isWorkWeixinQRCodeEnabled.
     */
    private String workWeixinSecret;
    private String workWeixinRedirectUri;

    /**
     * 基于二维码appId
     */
    private String dingtalkQRCodeAppId;
    /**
     * The three QR fields are required only by isDingTalkQRCodeEnabled, together with the agent
     * id, app key and app secret.
     */
    private String dingtalkQRCodeAppSecret;
    /**
     * 基于二维码回调uri
     */
    private String dingtalkQRCodeRedirectUri;
    /**
     * 应用设置id
     */
    private String dingtalkAgentId;
    /**
     * None of the enabled checks in this class reads the corp id.
     */
    private String dingtalkCorpId;
    private String dingtalkAppKey;
    private String dingtalkAppSecret;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWeixinDomain() {
        return weixinDomain;
    }

    public void setWeixinDomain(String weixinDomain) {
        this.weixinDomain = weixinDomain;
    }

    /**
     * isWeixinEnabled reads weixinDomain, not this field, so setting only this value does not
     * enable the WEIXIN integration.
     */
    @Deprecated
    public String getWeixinMobileDomain() {
        return weixinMobileDomain;
    }

    @Deprecated
    public void setWeixinMobileDomain(String weixinMobileDomain) {
        this.weixinMobileDomain = weixinMobileDomain;
    }

    public String getWorkWeixinCropId() {
        return workWeixinCropId;
    }

    public void setWorkWeixinCropId(String workWeixinCropId) {
        this.workWeixinCropId = workWeixinCropId;
    }

    public String getWorkWeixinAgentId() {
        return workWeixinAgentId;
    }

    public void setWorkWeixinAgentId(String workWeixinAgentId) {
        this.workWeixinAgentId = workWeixinAgentId;
    }

    public String getWorkWeixinSecret() {
        return workWeixinSecret;
    }

    public void setWorkWeixinSecret(String workWeixinSecret) {
        this.workWeixinSecret = workWeixinSecret;
    }

    public String getWorkWeixinRedirectUri() {
        return workWeixinRedirectUri;
    }

    public void setWorkWeixinRedirectUri(String workWeixinRedirectUri) {
        this.workWeixinRedirectUri = workWeixinRedirectUri;
    }

    public String getDingtalkQRCodeAppId() {
        return dingtalkQRCodeAppId;
    }

    public void setDingtalkQRCodeAppId(String dingtalkQRCodeAppId) {
        this.dingtalkQRCodeAppId = dingtalkQRCodeAppId;
    }

    public String getDingtalkQRCodeAppSecret() {
        return dingtalkQRCodeAppSecret;
    }

    public void setDingtalkQRCodeAppSecret(String dingtalkQRCodeAppSecret) {
        this.dingtalkQRCodeAppSecret = dingtalkQRCodeAppSecret;
    }

    public String getDingtalkQRCodeRedirectUri() {
        return dingtalkQRCodeRedirectUri;
    }

    public void setDingtalkQRCodeRedirectUri(String dingtalkQRCodeRedirectUri) {
        this.dingtalkQRCodeRedirectUri = dingtalkQRCodeRedirectUri;
    }

    public String getDingtalkAgentId() {
        return dingtalkAgentId;
    }

    public void setDingtalkAgentId(String dingtalkAgentId) {
        this.dingtalkAgentId = dingtalkAgentId;
    }

    public String getDingtalkAppKey() {
        return dingtalkAppKey;
    }

    public void setDingtalkAppKey(String dingtalkAppKey) {
        this.dingtalkAppKey = dingtalkAppKey;
    }

    public String getDingtalkAppSecret() {
        return dingtalkAppSecret;
    }

    public void setDingtalkAppSecret(String dingtalkAppSecret) {
        this.dingtalkAppSecret = dingtalkAppSecret;
    }

    public String getWeixinAppId() {
        return weixinAppId;
    }

    public void setWeixinAppId(String weixinAppId) {
        this.weixinAppId = weixinAppId;
    }

    public String getWeixinSecret() {
        return weixinSecret;
    }

    public void setWeixinSecret(String weixinSecret) {
        this.weixinSecret = weixinSecret;
    }

    public String getWeixinToken() {
        return weixinToken;
    }

    public void setWeixinToken(String weixinToken) {
        this.weixinToken = weixinToken;
    }

    public String getWeixinAesKey() {
        return weixinAesKey;
    }

    public void setWeixinAesKey(String weixinAesKey) {
        this.weixinAesKey = weixinAesKey;
    }

    public String getWeixinRedirectUri() {
        return weixinRedirectUri;
    }

    public void setWeixinRedirectUri(String weixinRedirectUri) {
        this.weixinRedirectUri = weixinRedirectUri;
    }

    public String getDingtalkCorpId() {
        return dingtalkCorpId;
    }

    public void setDingtalkCorpId(String dingtalkCorpId) {
        this.dingtalkCorpId = dingtalkCorpId;
    }

    /**
     * 是否已启用配置
     */
    public boolean isSetup() {
        // An empty type fails fast; otherwise any one check passing is enough, e.g. type dingtalk
        // with agent id, app key and app secret set returns true even when the QR fields are
        // empty.
        if (StringUtil.isEmpty(type)) {
            return false;
        }

        return isWeixinEnabled() || isWorkWeixinEnabled() || isDingTalkEnabled();
    }

    public boolean isWeixinEnabled() {
        // Calling equals on the constant means a null type simply gives false.
        if (!WEIXIN.equals(type)) {
            return false;
        }

        // One empty value among the six makes the integration unusable; there is no separate QR
        // check for WEIXIN, so this same result feeds isQRCodeEnabled.
        if (StringUtil.isAnyEmpty(weixinDomain, weixinAppId, weixinSecret,
                weixinAesKey, weixinToken, weixinRedirectUri)) {
            return false;
        }

        return true;
    }

    public boolean isWorkWeixinEnabled() {
        if (!WORK_WEIXIN.equals(type)) {
            return false;
        }

        // The redirect URI is not required here, so a WORK_WEIXIN config can be enabled without QR
        // login.
        if (StringUtil.isAnyEmpty(workWeixinCropId, workWeixinAgentId, workWeixinSecret)) {
            return false;
        }

        return true;
    }

    public boolean isWorkWeixinQRCodeEnabled() {
        if (!WORK_WEIXIN.equals(type)) {
            return false;
        }

        // Same three fields as isWorkWeixinEnabled plus the redirect URI, so a true result here
        // implies that check is true as well.
        if (StringUtil.isAnyEmpty(workWeixinCropId, workWeixinAgentId, workWeixinSecret, workWeixinRedirectUri)) {
            return false;
        }

        return true;
    }

    public boolean isDingTalkEnabled() {
        if (!DINGTALK.equals(type)) {
            return false;
        }

        // The corp id and QR fields are not checked, so plain DINGTALK use needs only these three.
        if (StringUtil.isAnyEmpty(dingtalkAgentId, dingtalkAppKey, dingtalkAppSecret)) {
            return false;
        }
        return true;
    }

    public boolean isDingTalkQRCodeEnabled() {
        if (!DINGTALK.equals(type)) {
            return false;
        }

        // The last three fields repeat the list from isDingTalkEnabled, so a true result here
        // implies isDingTalkEnabled is true too.
        if (StringUtil.isAnyEmpty(dingtalkQRCodeAppId, dingtalkQRCodeAppSecret, dingtalkQRCodeRedirectUri, dingtalkAgentId, dingtalkAppKey, dingtalkAppSecret)) {
            return false;
        }
        return true;
    }

    /**
     * 是否启用了二维码登录
     */
    public boolean isQRCodeEnabled() {
        // Because each check requires its own type, only the current type can contribute; e.g.
        // type work_weixin with corp id, agent id and secret but no redirect URI gives isSetup
        // true and this false.
        return isWeixinEnabled() || isDingTalkQRCodeEnabled() || isWorkWeixinQRCodeEnabled();
    }
}

/*
 * Plain settings holder for single sign-on against an external auth server: URLs for auth, login
 * and SMS checks, app credentials, an escaping switch and a timeout. It only stores values;
 * nothing here validates the URLs, credentials or timeout.
 */
package com.zentario.common.ent;

public class AccConfig {

	/**
	 * Fixed key string; no getter or setter in this class reads it.
	 */
	public static final String KEY_EIAC_SSO = "eiac.sso";

	private String authServerUrl;
	
	private boolean escaping;
	private String appId;
	private String appSecret;
	
	private String loginServerUrl;
	private String checkSmsServerUrl;
	/**
	 * Starts at 30 until setTimeout is called; setTimeout(null) leaves it null, so readers that
	 * unbox it must handle that.
	 */
	private Integer timeout = 30;

	public String getAuthServerUrl() {
		return authServerUrl;
	}

	public void setAuthServerUrl(String authServerUrl) {
		this.authServerUrl = authServerUrl;
	}

	public boolean isEscaping() {
		return escaping;
	}

	public void setEscaping(boolean escaping) {
		this.escaping = escaping;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

    public String getLoginServerUrl() {
        return loginServerUrl;
    }

    public void setLoginServerUrl(String loginServerUrl) {
        this.loginServerUrl = loginServerUrl;
    }

    public String getCheckSmsServerUrl() {
        return checkSmsServerUrl;
    }

    public void setCheckSmsServerUrl(String checkSmsServerUrl) {
        this.checkSmsServerUrl = checkSmsServerUrl;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}

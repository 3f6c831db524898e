/*
 * Holds the settings for one cloud storage bucket: provider, bucket name, region, and credentials
 * in several forms. A plain access key pair and a RAM access key each come with their own
 * encrypted flag, a RAM role is kept as a string, and a CredentialsType value sits beside them.
 */
package com.zentario.common.enterprise;

import com.zentario.cloudstorage.CredentialsType;

public class StorageBucketInfo {
	private String provider;
	private String bucketName;
	private String region;
	private String accessKeyId;
	private String accessKeySecret;
	/**
	 * Marks the accessKeyId and accessKeySecret pair as encrypted; false by default, as for any
	 * unset boolean.
	 */
	private boolean accessKeyEncrypted;
	private String ramRole;

	private RamAuthInfo ramAccessKey;
	/**
	 * The same kind of flag, but for ramAccessKey rather than the plain key pair.
	 */
	private boolean ramAccessKeyEncrypted;

	/**
	 * Null until set; unlike the boolean flags, it has no default value.
	 */
	private CredentialsType credentialsType;

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getAccessKeyId() {
		return accessKeyId;
	}

	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}

	public String getAccessKeySecret() {
		return accessKeySecret;
	}

	public void setAccessKeySecret(String accessKeySecret) {
		this.accessKeySecret = accessKeySecret;
	}

	public RamAuthInfo getRamAccessKey() {
		return ramAccessKey;
	}

	public void setRamAccessKey(RamAuthInfo ramAccessKey) {
		this.ramAccessKey = ramAccessKey;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public boolean isAccessKeyEncrypted() {
		return accessKeyEncrypted;
	}

	public void setAccessKeyEncrypted(boolean accessKeyEncrypted) {
		this.accessKeyEncrypted = accessKeyEncrypted;
	}

	public boolean isRamAccessKeyEncrypted() {
		return ramAccessKeyEncrypted;
	}

	public void setRamAccessKeyEncrypted(boolean ramAccessKeyEncrypted) {
		this.ramAccessKeyEncrypted = ramAccessKeyEncrypted;
	}

	public CredentialsType getCredentialsType() {
		return credentialsType;
	}

	public void setCredentialsType(CredentialsType credentialsType) {
		this.credentialsType = credentialsType;
	}

	public String getRamRole() {
		return ramRole;
	}

	public void setRamRole(String ramRole) {
		this.ramRole = ramRole;
	}
}

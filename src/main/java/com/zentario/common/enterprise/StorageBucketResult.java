/*
 * Gathers a storage query result: the bucket list, the region, a RAM access key, and five boolean
 * status flags for RAM, storage, referer, CORS and the RAM key.
 */
package com.zentario.common.enterprise;

import com.zentario.cloudstorage.Bucket;

import java.util.List;

public class StorageBucketResult {

	/**
	 * Null until setBuckets is called, so callers cannot assume an empty list.
	 */
	private List<Bucket> buckets;
	private boolean ramActive;
	private boolean storageActive;
	/**
	 * Every flag defaults to false, so any status never set reads as not active or not ok.
	 */
	private boolean refererOk;
	private boolean corsOk;
	private boolean ramKeyOk;
	/**
	 * The same RamAuthInfo type that StorageBucketInfo uses for its RAM access key.
	 */
	private RamAuthInfo ramAccessKey;
	private String region;

	public List<Bucket> getBuckets() {
		return buckets;
	}

	public void setBuckets(List<Bucket> buckets) {
		this.buckets = buckets;
	}

	public boolean isRamActive() {
		return ramActive;
	}

	public void setRamActive(boolean ramActive) {
		this.ramActive = ramActive;
	}

	public boolean isStorageActive() {
		return storageActive;
	}

	public void setStorageActive(boolean storageActive) {
		this.storageActive = storageActive;
	}

	public boolean isRefererOk() {
		return refererOk;
	}

	public void setRefererOk(boolean refererOk) {
		this.refererOk = refererOk;
	}

	public boolean isCorsOk() {
		return corsOk;
	}

	public void setCorsOk(boolean corsOk) {
		this.corsOk = corsOk;
	}

	public boolean isRamKeyOk() {
		return ramKeyOk;
	}

	public void setRamKeyOk(boolean ramKeyOk) {
		this.ramKeyOk = ramKeyOk;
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

}

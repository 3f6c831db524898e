/*
 * Names the attribute keys that License looks up among a license's entries, plus a default product
 * name string.
 */
package com.zentario.common.license;

public interface LicenseConstant {
	
	public static final String default_product_name = "演示产品";
	
	public static final String LICENSE_ID_KEY = "LICENSE_ID";
	
	public static final String PRODUCT_KEY = "PRODUCT";
	/**
	 * PRODUCT_MODE also decides the medium when PRODUCT_MEDIUM is absent.
	 */
	public static final String PRODUCT_MODE_KEY = "PRODUCT_MODE";
	public static final String PRODUCT_MEDIUM_KEY = "PRODUCT_MEDIUM";
	public static final String VERSION_KEY = "VERSION";
	
	// 精确到天 eg. 20180328
	public static final String EXPIRED_DATE_KEY = "EXPIRED_DATE";
	/**
	 * A whole number of days, read with Integer.parseInt.
	 */
	public static final String VALID_DAYS_KEY = "VALID_DAYS";
	
	public static final String CUSTOMER_UUID_KEY = "CUSTOMER_UUID";
	public static final String CUSTOMER_NAME_KEY = "CUSTOMER_NAME";
	
	public static final String HOST_ID_KEY = "HOST_ID";
	
	public static final String LICENSE_MODE_KEY = "LICENSE_MODE";
	
	/**
	 * The five limit keys below feed the limit checks in License, and each one is read as an
	 * integer maximum.
	 */
	public static final String DEVICE_MAX_AMOUNT_KEY = "DEVICE_MAX_AMOUNT";
	public static final String MAX_USER_AMOUNT_KEY = "MAX_USER_AMOUNT";
	public static final String CONCURRENT_SESSION_MAX_AMOUNT_KEY = "CONCURRENT_SESSION_MAX_AMOUNT";
	public static final String CONCURRENT_SCRIPT_MAX_AMOUNT_KEY = "CONCURRENT_SCRIPT_MAX_AMOUNT";
	public static final String MAX_TEAM_AMOUNT_KEY = "MAX_TEAM_AMOUNT";
	
	/**
	 * The value is a comma-separated module list.
	 */
	public static final String PRODUCT_MODULES_KEY = "PRODUCT_MODULES";
	
	public static final String PRODUCT_TYPE_KEY = "PRODUCT_TYPE";
	
}

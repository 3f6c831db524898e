/*
 * Holds a license's attribute entries in a key lookup map and reads them back as typed values:
 * limits, modes, modules, dates and customer fields. The constructor fills the map, and each
 * getter reads either the map or a dictionary view built over it. Each try method compares a count
 * supplied by the caller with a licensed maximum. It throws a LicenseException once that maximum
 * is reached, and otherwise runs the shared license check. Failures while parsing the typed values
 * become the same exception type, with a common message prefix.
 */
package com.zentario.common.license;

import com.zentario.common.util.Dict;
import com.zentario.common.util.LicenseUtil;
import com.zentario.common.util.StringUtil;
import com.zentario.common.util.impl.DictMapImpl;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class License {

	/**
	 * Attribute values keyed by name, filled only in the constructor.
	 */
	private Map<String, String> attrMap = new HashMap<String, String>();
	
	private Dict dict;
	
	private List<AttrEntry> attrs;

	private String signature;

	/**
	 * When two entries share a key, the later entry's value wins in the map, while the list still
	 * keeps both entries.
	 */
	public License(List<AttrEntry> attrs) {
		this.attrs = attrs;
		for (AttrEntry attr : attrs) {
			attrMap.put(attr.getKey(), attr.getValue());
		}
		this.dict = new DictMapImpl(attrMap);
	}

	public List<AttrEntry> getAttrs() {
		return attrs;
	}

	public String getProduct() {
		return attrMap.get(LicenseConstant.PRODUCT_KEY);
	}
	public String getHostId() {
		return attrMap.get(LicenseConstant.HOST_ID_KEY);
	}
	/**
	 * Returns null when the key is absent. A non-numeric value throws NumberFormatException, not a
	 * LicenseException.
	 */
	public Integer getValidDays() {
		if(attrMap.containsKey(LicenseConstant.VALID_DAYS_KEY))
			return Integer.parseInt(attrMap.get(LicenseConstant.VALID_DAYS_KEY));

		return null;
	}
	/**
	 * Fails once current has reached the maximum. With a maximum of 5, current 4 passes and
	 * current 5 throws. The limit is tested before the general license check runs.
	 */
	public void tryCreateSession(int current) {
		if (dict.requireInteger(LicenseConstant.CONCURRENT_SESSION_MAX_AMOUNT_KEY) <= current) {
			throw wrapLicenseError("同时打开会话个数已经达到上限");
		}
		checkLicenseError();
	}
	private void checkLicenseError() {
		LicenseUtil.checkLicense();
	}
	public int getMaxSessionNum() {
		return dict.requireInteger(LicenseConstant.CONCURRENT_SESSION_MAX_AMOUNT_KEY);
	}


	/**
	 * Uses the same limit rule as tryCreateSession, applied to concurrently running scripts.
	 */
	public void tryRunScript(int current) {
		if (dict.requireInteger(LicenseConstant.CONCURRENT_SCRIPT_MAX_AMOUNT_KEY) <= current) {
			throw wrapLicenseError("同时执行任务个数已经达到上限");
		}
		checkLicenseError();
	}
	public int getMaxScriptNum() {
		return dict.requireInteger(LicenseConstant.CONCURRENT_SCRIPT_MAX_AMOUNT_KEY);
	}
	
	/**
	 * Uses the same limit rule, applied to teams already created.
	 */
	public void tryCreateTeam(int current) {
		if (dict.requireInteger(LicenseConstant.MAX_TEAM_AMOUNT_KEY) <= current) {
			throw wrapLicenseError("已创建团队个数已经达到上限");
		}
		checkLicenseError();
	}

	public int getMaxTeamNum() {
		return dict.requireInteger(LicenseConstant.MAX_TEAM_AMOUNT_KEY);
	}	

	/**
	 * Uses the same limit rule, applied to users already created.
	 */
	public void tryCreateUser(int current) {
		if (dict.requireInteger(LicenseConstant.MAX_USER_AMOUNT_KEY) <= current) {
			throw wrapLicenseError("已创建用户个数已经达到上限");
		}
		checkLicenseError();
	}

	public int getMaxUserNum() {
		return dict.requireInteger(LicenseConstant.MAX_USER_AMOUNT_KEY);
	}	

	/**
	 * Uses the same limit rule, applied to devices.
	 */
	public void tryAddDevice(int current) {
		if (dict.requireInteger(LicenseConstant.DEVICE_MAX_AMOUNT_KEY) <= current) {
			throw wrapLicenseError("已创资源个数已经达到上限");
		}
		checkLicenseError();
	}

	public int getMaxDeviceNum() {
		return dict.requireInteger(LicenseConstant.DEVICE_MAX_AMOUNT_KEY);
	}	

	/**
	 * An attribute value that names no LicenseMode constant becomes a LicenseException.
	 */
	public LicenseMode getLicenseMode() {
		try {
			return LicenseMode.valueOf(attrMap.get(LicenseConstant.LICENSE_MODE_KEY));
		} catch (IllegalArgumentException e) {
			throw wrapLicenseError("license is invalid!");
		}
	}
	
	public String getCustomerUUID() {
		return dict.getAsString(LicenseConstant.CUSTOMER_UUID_KEY);
	}
	
	public String getCustomerName() {
		return dict.getAsString(LicenseConstant.CUSTOMER_NAME_KEY);
	}
	
	/**
	 * Any failure, including an absent value, becomes a LicenseException. A CLOUD value is
	 * reported as BASE.
	 */
	public ProductMode getProductMode() {
		try {
			String attrValue = attrMap.get(LicenseConstant.PRODUCT_MODE_KEY);
			ProductMode ret =  ProductMode.valueOf(attrValue);
			// CLOUD模式按BASE模式处理
			if(ProductMode.CLOUD == ret){
				ret = ProductMode.BASE;
			}
			return ret;
		} catch (Exception e) {
			throw wrapLicenseError("license is invalid!");
		}
	}
	
	public String getProductType() {
		return dict.getAsString(LicenseConstant.PRODUCT_TYPE_KEY);
	}
	
	/**
	 * Splits on commas without trimming, so "a, b" gives "a" and " b". Returns null when the value
	 * is absent or empty. The returned list is fixed-size because it is backed by the split array.
	 */
	public List<String> getProductModules() {
		try {
			String v = attrMap.get(LicenseConstant.PRODUCT_MODULES_KEY);
			if (StringUtil.notEmpty(v)) {
				String[] parts = v.split(",");
				return Arrays.asList(parts);
			}
			return null;
		} catch (Exception e) {
			throw wrapLicenseError("license is invalid!");
		}
	}
	
	public ProductMedium getProductMedium() {
		try {
			// 没有PRODUCT_MEDIUM时，该属性值根据PRODUCT_MODE来决定
			String v = attrMap.get(LicenseConstant.PRODUCT_MEDIUM_KEY);
			// Without a medium attribute, the mode decides: exactly "CLOUD" (case-sensitive) gives
			// CLOUD, and any other or missing mode gives NORMAL. A medium value that is present
			// must match a constant name exactly, unlike ProductMedium.parse.
			if (v == null) {
				v = attrMap.get(LicenseConstant.PRODUCT_MODE_KEY);
				if(StringUtil.equals("CLOUD", v)){
					return ProductMedium.CLOUD;
				}
				return ProductMedium.NORMAL;
			}
			return ProductMedium.valueOf(v);
		} catch (Exception e) {
			throw wrapLicenseError("license is invalid!");
		}
	}

	public String getLicenseId() {
		return dict.getAsString(LicenseConstant.LICENSE_ID_KEY);
	}
	
	public Date getExpiredDate() {
		return getAttrAsDate(LicenseConstant.EXPIRED_DATE_KEY);
	}
	
	/**
	 * Parses the value as an eight-digit year-month-day string, giving midnight in the default
	 * time zone. Absent or empty values return null, and unparseable ones throw a
	 * LicenseException.
	 */
	public Date getAttrAsDate(String key) {
		Date result = null;
		try {
			String value = attrMap.get(key);
			if (!StringUtil.isEmpty(value)) {
				// A new formatter is created on each call, so no SimpleDateFormat instance is
				// shared between threads.
				DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				result = formatter.parse(value);
			}
		} catch (ParseException e) {
			throw wrapLicenseError("license is invalid!");
		}
		return result;
	}
	
	public String getSignature() {
		return signature;
	}

	/**
	 * The signature is kept apart from the attributes and never enters the lookup map.
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}


	/**
	 * Returns the exception instead of throwing it, so callers write throw at the call site. The
	 * message gets the fixed license_error 403 prefix.
	 */
	private static LicenseException wrapLicenseError(String msg) {
		return new LicenseException("license_error://403/" + msg);
	}

}

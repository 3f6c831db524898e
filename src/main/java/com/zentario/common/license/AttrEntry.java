package com.zentario.common.license;

/**
 * One key and value of a license.
 */
public interface AttrEntry {

	String getKey();

	String getValue();
}

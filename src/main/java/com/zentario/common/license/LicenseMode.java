/*
 * License kinds. Stored LICENSE_MODE values must match these names exactly.
 */
package com.zentario.common.license;

public enum LicenseMode {
	EVALUATION, ENTERPRISE,
	SALES_EVALUATION,
}

/*
 * Adds no fields or methods to AccRequest, so it carries exactly the same data.
 */
package com.zentario.common.acc;

public class AccSmsRequest extends AccRequest {
	
}

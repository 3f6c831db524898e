package com.zentario.common.acc;

/**
 * The answer of the unified account platform. code is the result: getLoginErrorFromCode tells
 * the user what a failing code means.
 */
public class AccResponse {
	private String code;

	public String getCode() {
		return code;
	}
}

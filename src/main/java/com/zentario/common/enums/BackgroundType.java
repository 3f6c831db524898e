package com.zentario.common.enums;

/**
 * valueOf accepts only the exact upper-case names IMAGE and VIDEO.
 */
public enum BackgroundType {
	/**
	 * image Background.
	 */
	IMAGE,
	/**
	 * video Background.
	 */
	VIDEO
}

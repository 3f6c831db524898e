package com.zentario.desktop.api.record.codec;

/**
 * Version checks of record files.
 */
public class RecordCodecVersions {

	private RecordCodecVersions() {
	}

	public static boolean isSupportedVersion(String[] supportedVersions, String version) {
		if (version == null) {
			return false;
		}
		for (String v : supportedVersions) {
			if (v.equals(version)) {
				return true;
			}
		}
		return false;
	}
}

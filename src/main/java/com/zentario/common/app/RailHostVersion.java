package com.zentario.common.app;

/**
 * Version of the RemoteApp host an app manager runs on.
 */
public enum RailHostVersion {
	V1("1.0"), V2("2.0");

	private final String version;

	RailHostVersion(String version) {
		this.version = version;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * The constant of the version string, ignoring case and surrounding blanks. A host that names
	 * no known version is taken as the first one.
	 */
	public static RailHostVersion fromVersion(String version) {
		for (RailHostVersion v : values()) {
			if (version != null && v.version.equalsIgnoreCase(version.trim())) {
				return v;
			}
		}
		return V1;
	}
}

/*
 * Runs upgrades and supplies the download speed limit; the downloader treats null as 0.
 */
package com.zentario.gateway.upgrade;

import com.zentario.common.gateway.VersionInfo;

public interface UpgradeService {
	void upgrade(String endpoint, VersionInfo versionInfo, boolean needUpgrade, Integer limit);

	Integer getUpgradeLimitSpeed();
}

package com.zentario.gateway.upgrade;

import com.zentario.common.gateway.FileInfo;
import com.zentario.common.gateway.VersionInfo;
import com.zentario.common.util.StringUtil;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches the files of a version from an endpoint's /downloads/cloudGateway into downloads/, at
 * the speed limit given with the upgrade.
 */
public class DefaultUpgradeService implements UpgradeService {
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private UpgradeDownloader upgradeDownloader;

	private volatile Integer upgradeLimitSpeed;

	@Override
	public void upgrade(String endpoint, VersionInfo versionInfo, boolean needUpgrade, Integer limit) {
		this.upgradeLimitSpeed = limit;
		String prefix = StringUtil.joinPath(endpoint, "/downloads/cloudGateway");
		Set<FileInfo> files = new HashSet<>(versionInfo.getFileInfos());
		// a version without a patch file lists it as null
		files.remove(null);
		int count = upgradeDownloader.download(prefix, files, null);
		log.info("downloaded {} files of {} {} from {}, upgrade needed: {}", count, versionInfo.getProduct(),
				versionInfo.getVersion(), prefix, needUpgrade);
	}

	@Override
	public Integer getUpgradeLimitSpeed() {
		return upgradeLimitSpeed;
	}
}

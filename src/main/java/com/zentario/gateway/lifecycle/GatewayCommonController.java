package com.zentario.gateway.lifecycle;

import com.zentario.common.gateway.VersionInfo;
import com.zentario.common.util.Dict;
import com.zentario.common.util.JsonUtil;
import com.zentario.gateway.system.EndpointSupportSystemInfoProvider;
import com.zentario.gateway.system.SystemInfoProvider;
import com.zentario.gateway.upgrade.UpgradeDownloader;
import com.zentario.gateway.upgrade.UpgradeService;
import com.zentario.stunnel.bind.Request;
import com.zentario.stunnel.bind.RequestContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the STunnel request controllers of a gateway, with the requests every gateway serves. The
 * gateway startup hands every bean annotated with @Request to its RequestManager.
 */
public abstract class GatewayCommonController {
	protected final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private UpgradeService upgradeService;

	@Autowired
	private UpgradeDownloader upgradeDownloader;

	@Autowired
	private SystemInfoProvider systemInfoProvider;

	/**
	 * Downloads the files of versionInfo from the endpoint's /downloads/cloudGateway, else from the
	 * saved backup endpoints.
	 */
	@Request(value = "/upgrade", async = true)
	public void upgrade(RequestContext context) {
		Dict params = context.dict();
		Object versionInfo = params.get("versionInfo");
		VersionInfo version = JsonUtil.fromJson(versionInfo instanceof String ? (String) versionInfo : JsonUtil.toJson(versionInfo), VersionInfo.class);
		upgradeDownloader.setEndpoints(((EndpointSupportSystemInfoProvider) systemInfoProvider).getBackupEndpoints());
		upgradeService.upgrade(params.requireString("endpoint"), version, params.getAsBoolean("needUpgrade", false),
				params.getAsInteger("limit"));
	}
}

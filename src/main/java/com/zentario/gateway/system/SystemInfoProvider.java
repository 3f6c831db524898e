package com.zentario.gateway.system;

import com.zentario.common.Version;
import com.zentario.common.util.FileUtil;
import com.zentario.gateway.Env;

/**
 * Version and system information of the running gateway. A start error is kept in conf/.error,
 * which the next start logs.
 */
public abstract class SystemInfoProvider {

	public static void saveError(String msg) {
		FileUtil.writeStringToFile(String.valueOf(msg), Env.getRelative("conf/.error").getAbsolutePath(), false);
	}

	public String getGatewayVersion() {
		return Version.current;
	}

	public String getGatewayBuildTime() {
		return Version.publish;
	}

	public SystemInfo getSystemInfo() throws Exception {
		SystemInfo systemInfo = createSystemInfo();
		onSystemInfo(systemInfo);
		return systemInfo;
	}

	protected SystemInfo createSystemInfo() {
		return new SystemInfo();
	}

	protected void onSystemInfo(SystemInfo systemInfo) throws Exception {
	}
}

/*
 * Supplies app manager system info. createSystemInfo returns an AppManagerSystemInfo, and
 * onSystemInfo fills in its host version from the conf/hostVersion file resolved through Env, with
 * surrounding whitespace trimmed. setHostIdentifierAndEndpoint sets the host identifier and saves
 * the backup endpoints in one call.
 */
package com.zentario.gateway.app.system;

import com.zentario.common.util.FileUtil;
import com.zentario.gateway.Env;
import com.zentario.gateway.system.EndpointSupportSystemInfoProvider;
import com.zentario.gateway.system.SystemInfo;

import java.io.File;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class AppSystemInfoProvider extends EndpointSupportSystemInfoProvider {

	public void setHostIdentifierAndEndpoint(String identifier,List<String> endpoints){
		setHostIdentifier(identifier);
		saveBackupEndpoints(endpoints);
	}
	
    @Override
    protected SystemInfo createSystemInfo() {
        return new AppManagerSystemInfo();
    }

    @Override
    protected void onSystemInfo(SystemInfo systemInfo) throws Exception {
        if (systemInfo instanceof AppManagerSystemInfo) {
            File versionFile = Env.getRelative("conf/hostVersion");
            String hostVersion = FileUtil.readStringFromFile(versionFile.getAbsolutePath());
            // A null read result is stored as null rather than trimmed.
            if (hostVersion != null) {
                hostVersion = hostVersion.trim();
            }
            ((AppManagerSystemInfo) systemInfo).setHostVersion(hostVersion);
        }
    }

}

/*
 * Extends SystemInfo with a host version string, which AppSystemInfoProvider fills from a
 * configuration file.
 */
package com.zentario.gateway.app.system;

import com.zentario.gateway.system.SystemInfo;

public class AppManagerSystemInfo extends SystemInfo {

    private String hostVersion;

    public String getHostVersion() {
        return hostVersion;
    }

    public void setHostVersion(String hostVersion) {
        this.hostVersion = hostVersion;
    }

}

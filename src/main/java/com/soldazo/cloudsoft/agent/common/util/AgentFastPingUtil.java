/*
 * Locates the CloudNetKits executable the agent uses and checks that it can be run. A non-empty
 * tool.cloudNetKits.path property wins; otherwise a relative default under app/bin is picked, with
 * the .exe name on Windows. Both methods resolve the path the same way, and the validity check
 * then tests the file system.
 */
package com.soldazo.cloudsoft.agent.common.util;

import com.soldazo.cloudsoft.agent.AgentProperties;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class AgentFastPingUtil {

    public static final String DEFAULT_NET_KITS_CMD_PATH = "app/bin/CloudNetKits";

    public static final String DEFAULT_NET_KITS_CMD_PATH_WINDOWS = "app/bin/CloudNetKits.exe";

    /**
     * Returns the resolved path without touching the file system, so the result may name a file
     * that does not exist.
     */
    public static String getAgentNetKitsPath() {
        String cloudNetKitsPath = DEFAULT_NET_KITS_CMD_PATH;
        if (OSUtil.isWindows()) {
            cloudNetKitsPath = DEFAULT_NET_KITS_CMD_PATH_WINDOWS;
        }
        String _configPath = AgentProperties.getInstance().getAsString("tool.cloudNetKits.path");
        if (! StringUtils.isEmpty(_configPath)) {
            cloudNetKitsPath = _configPath;
        }
        return cloudNetKitsPath;
    }

    /**
     * Relative defaults are resolved by File against the JVM working directory; a missing file or
     * one without execute permission gives false.
     */
    public static boolean isAgentFastPingValid() {
        String cloudNetKitsPath = AgentProperties.getInstance().getAsString("tool.cloudNetKits.path");
        if (StringUtils.isEmpty(cloudNetKitsPath)) {
            if (OSUtil.isWindows()) {
                cloudNetKitsPath = DEFAULT_NET_KITS_CMD_PATH_WINDOWS;
            } else {
                cloudNetKitsPath = DEFAULT_NET_KITS_CMD_PATH;
            }
        }
        File cloudNetKitsFile = new File(cloudNetKitsPath);
        return (cloudNetKitsFile.exists() && cloudNetKitsFile.canExecute());
    }
}

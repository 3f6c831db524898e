/*
 * Resolves the agent home directory from the AgentdHome system property and builds paths under it,
 * plus a probe for a free local port. The home defaults to the working directory when the property
 * is unset, and setAgentdHome changes what later calls in the same JVM return.
 */
package com.soldazo.cloudsoft.agent.common.util;

import com.zentario.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Agent Helper
 */
public class AgentHelper {
    public final static String AGENTD_HOME = "AgentdHome";

    /**
     * Canonicalizes the path, so '.' becomes the absolute working directory; if that fails, the
     * raw property value is returned.
     */
    public static String getAgentdHome(){
        final String path = System.getProperty(AGENTD_HOME, ".");
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }

    public static void setAgentdHome(final String dir){
        System.setProperty(AGENTD_HOME, dir);
    }

    public static boolean isSetAgentdHome() {
        return !StringUtil.isEmpty(System.getProperty(AGENTD_HOME));
    }

    /**
     * Joins home and path with the platform separator, e.g. home /opt/agent and conf/a.xml give
     * /opt/agent/conf/a.xml; the joined result is not canonicalized again.
     */
    public static String getCanonicalPath(String path){
        return getAgentdHome() + File.separator + path;
    }

    /**
     * Binds a server socket to the port and closes it at once; any failure, such as a port in use
     * or out of range, gives false.
     */
    public static boolean isPortAvailable(int port) {
        ServerSocket serverSock = null;
        try {
            serverSock = new ServerSocket(port);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (serverSock != null) {
                try { serverSock.close(); } catch (IOException e) { }
            }
        }
    }

}

/*
 * Start/stop contract for an FTP service, with port and passive-mode settings.
 */
package com.zentario.desktop.api.ftp;

public interface FtpServiceStartup {
    void start();
    void stop();
    void setPort(int port);
    void setPassivePorts(String portRange);
    void setPassiveExternalAddress(String passiveExternalAddress);
}

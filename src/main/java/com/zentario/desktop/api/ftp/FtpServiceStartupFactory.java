/*
 * Hands out a new FtpServerService as the FtpServiceStartup implementation on each call.
 */
package com.zentario.desktop.api.ftp;

import com.zentario.desktop.ftp.FtpServerService;

public class FtpServiceStartupFactory {

    public static FtpServiceStartup create() {
        return new FtpServerService();
    }

}

package com.zentario.desktop.ftp;

import com.zentario.desktop.api.vo.TransEnvironment;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A user logged in through FtpUserManager. Its file operations go to the target FTP server named
 * by its TransEnvironment, over one client connection opened on first use.
 */
public class FtpUser extends BaseUser {
	private TransEnvironment environment;
	private FTPClient ftpClient;

	public FtpUser() {
		setHomeDirectory("/");
		// uploads are checked against the environment in FtpFileEntry
		setAuthorities(Arrays.asList(new WritePermission(), new ConcurrentLoginPermission(0, 0)));
	}

	public TransEnvironment getEnvironment() {
		return environment;
	}

	public void setEnvironment(TransEnvironment environment) {
		this.environment = environment;
	}

	public synchronized FTPClient getFtpClient() throws IOException {
		if (ftpClient == null || !ftpClient.isConnected()) {
			FTPClient client = new FTPClient();
			if (environment.getCharset() != null) {
				client.setControlEncoding(environment.getCharset());
			}
			client.connect(environment.getHost(), environment.getPort());
			if (!client.login(environment.getUserName(), environment.getPassword())) {
				client.disconnect();
				throw new IOException("target ftp login failed: " + client.getReplyString());
			}
			client.enterLocalPassiveMode();
			client.setFileType(FTP.BINARY_FILE_TYPE);
			ftpClient = client;
		}
		return ftpClient;
	}
}

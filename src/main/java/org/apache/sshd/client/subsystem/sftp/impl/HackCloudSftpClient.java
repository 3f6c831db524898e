package org.apache.sshd.client.subsystem.sftp.impl;

import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.core.ssh.client.ClientSessionFactory;
import com.zentario.desktop.ssh.CloudSftpClient;
import com.jcraft.jsch.UserInfo;

import java.io.IOException;

/**
 * An SFTP client on its own SSH connection to the environment's target; closing it closes the
 * connection too.
 */
public class HackCloudSftpClient extends DefaultSftpClient implements CloudSftpClient {

	public HackCloudSftpClient(TransEnvironment environment, UserInfo userInfo) throws IOException {
		super(ClientSessionFactory.create(environment, userInfo));
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			getClientSession().close(true);
		}
	}
}

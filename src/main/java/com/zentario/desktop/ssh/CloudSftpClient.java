package com.zentario.desktop.ssh;

import org.apache.sshd.client.subsystem.sftp.SftpClient;

/**
 * An SFTP client on a connection of its own to a session's target.
 */
public interface CloudSftpClient extends SftpClient {
}

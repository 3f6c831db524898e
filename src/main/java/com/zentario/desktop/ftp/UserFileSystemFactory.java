/*
 * Gives each logged-in user a UserFileSystemView; the cast needs the user to be the FtpUser that
 * FtpUserManager.authenticate returns.
 */
package com.zentario.desktop.ftp;

import org.apache.ftpserver.ftplet.FileSystemFactory;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.User;

public class UserFileSystemFactory implements FileSystemFactory {
	
	@Override
	public FileSystemView createFileSystemView(User user) throws FtpException {
		return new UserFileSystemView((FtpUser)user);
	}
}

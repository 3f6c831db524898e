/*
 * Wraps the data stream of a remote download so that closing it, once only, ends the FTP transfer
 * and records a download in the transfer history.
 */
package com.zentario.desktop.ftp;

import com.zentario.desktop.util.FileHistoryReporter;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.StringUtils2;

import java.io.Closeable;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class FtpInputStream extends FilterInputStream {
	
	private FtpUser user;
	private AtomicBoolean closed = new AtomicBoolean(false);
	private FtpFileEntry file;
	
	protected FtpInputStream(FtpUser user, InputStream in, FtpFileEntry ffe) {
		super(in);
		this.user = user;
		this.file = ffe;
	}
	
	@Override
	public void close() throws IOException {
		// The compare-and-set lets only the first close run; later calls do nothing. The data
		// stream is closed before completePendingCommand, which reads the server's final reply and
		// has to follow retrieveFileStream before the client sends another command. Directory flag
		// and size come from the entry's cache.
		if(closed.compareAndSet(false, true)){
			IoUtils.closeQuietly((Closeable) in);
			this.user.getFtpClient().completePendingCommand();
			
			//file transfer history...
			FileHistoryReporter.reportDownload(
					file.getAbsolutePath(),
					StringUtils2.fileNameOf(file.getAbsolutePath()),
					file.isDirectory(), file.getSize(),
					"ftp",
					user.getEnvironment().getFileCopySessionId(),
					0);
		}
	}
}

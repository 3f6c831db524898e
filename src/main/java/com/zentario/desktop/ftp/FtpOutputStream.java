/*
 * Wraps the data stream of a remote upload so that the first close flushes and closes it, finishes
 * the FTP store command and records an upload in the transfer history.
 */
package com.zentario.desktop.ftp;

import com.zentario.desktop.util.FileHistoryReporter;
import com.zentario.desktop.util.StringUtils2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class FtpOutputStream extends FilterOutputStream {
	
	private FtpUser user;
	private AtomicBoolean closed = new AtomicBoolean(false);
	private FtpFileEntry file;
	
	public FtpOutputStream(FtpUser user, OutputStream out, FtpFileEntry ffe) {
		super(out);
		this.user = user;
		this.file = ffe;
	}
	
	@Override
	public void close() throws IOException {
		// super.close flushes and closes the data stream so the server sees the end of the file
		// before completePendingCommand waits for its reply; later closes do nothing. Directory
		// flag and size in the report come from the entry's cache, loaded if empty and not
		// refreshed here.
		if(closed.compareAndSet(false, true)){
			super.close();
			this.user.getFtpClient().completePendingCommand();
			
			//file transfer history...
			FileHistoryReporter.reportUpload(
					file.getAbsolutePath(),
					StringUtils2.fileNameOf(file.getAbsolutePath()),
					file.isDirectory(), file.getSize(),
					"ftp",
					user.getEnvironment().getFileCopySessionId(),
					0);
		}
	}
}

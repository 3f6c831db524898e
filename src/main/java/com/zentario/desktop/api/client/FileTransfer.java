/*
 * Extends FileOperator with copying files between a remote path and a SessionDisk, with each
 * direction returning a String. It also cancels by job id, reports file size and usability, and
 * disconnects.
 */
package com.zentario.desktop.api.client;

import com.zentario.desktop.api.disk.FileOperator;
import com.zentario.files.disk.SessionDisk;
import com.zentario.job.JobListener;

import java.io.IOException;

public interface FileTransfer extends FileOperator {
	public final static String SSH_FILE_CACHE_PREFIX = "cache_temp_";

	public String putFileFromDisk(String fsPath, SessionDisk sessionDisk, String srcPath, JobListener listener)
			throws IOException;

	public String getFileToDisk(String srcPath, SessionDisk sessionDisk, String fsPath, JobListener listener)
			throws IOException;

	boolean cancel(String jobId);

	@Override
	public long getFileSize(String file);

	public boolean isUseAble();

	public void disconnect();

}

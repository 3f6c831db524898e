package com.zentario.desktop.api.client;

/**
 * Progress is reported as the amount done so far against totalSize.
 */
public interface FileTransferProgressListener {

	/**
	 * 
	 * @param fileName
	 *            传输的文件名
	 * @param doneName
	 *            完成量
	 * @param totalSize
	 *            总数量
	 */
	public void onProgress(String fileName, long doneName, long totalSize);

}
